/*
 * Draws a screen's short label in 11sp text, limited to one line so long labels can't wrap in the
 * bar.
 */
package ai.garmerix.guardian

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun AppBottomBarLabel(screen: AppScreen) {
    Text(screen.shortLabel, fontSize = 11.sp, maxLines = 1)
}
