/*
 * Shows the small secondary-colored note that explains the auto-speaker toggle, and can only be
 * called from a ColumnScope.
 */
package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.SpeakerNoteText() {
    // The pieces end in spaces so the joined text keeps word breaks, and a 16sp line height on
    // 12sp text spaces out the wrapped lines.
    Text(
        "Garmerix.AI can only hear a call acoustically, through the microphone, while it's on speaker. " +
            "With this on, speaker turns on the moment a call starts and reverts to how it was once the call ends — " +
            "you don't have to remember to enable it yourself.",
        color = GarmerixColors.textSecondary,
        fontSize = 12.sp,
        lineHeight = 16.sp
    )
}
