/*
 * Shows a 20dp themed progress spinner while busy and a bold "Save" text otherwise, as content
 * inside a Row.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.UsernameSetupSaveLabel(busy: Boolean) {
    // Only one of the two children is emitted, so the Row never holds the spinner and the text
    // together.
    if (busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = GarmerixColors.textPrimary,
            strokeWidth = 2.dp,
        )
    } else {
        Text("Save", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
