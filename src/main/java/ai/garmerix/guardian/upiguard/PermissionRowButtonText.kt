/*
 * Draws the given label as 13 sp bold text, taking a RowScope so it can serve as a button's row
 * content.
 */
package ai.garmerix.guardian.upiguard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Label shown inside a PermissionRow's button.
class PermissionRowButtonText(private val buttonLabel: String) {
    @Composable
operator fun invoke(scope: RowScope) {
                        // No color is set, so the text follows the surrounding content color.
                        Text(
                            text = buttonLabel,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
}
