/*
 * Draws a snooze preset's label as bold brand-blue text. Content extends RowScope, so it can only
 * be called from a row slot such as a Material3 Button's content lambda.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.ui.theme.GarmerixColors

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

class PresetButtonContent(
    private val preset: SnoozePreset,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            preset.label,
            color = GarmerixColors.brandBlue,
            fontWeight = FontWeight.Bold,
        )
    }
}
