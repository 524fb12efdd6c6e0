/*
 * Draws the change-name Save button's content from the shared busy flag, so it recomposes whenever
 * a save starts or ends. Call it inside the button's RowScope content lambda.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** TextButton content for Save in the change-name dialog — a spinner while saving, else "Save". */
internal class SaveButtonLabel(private val busy: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (busy.value) {
            // A 16dp size with a 2dp stroke keeps the spinner within the button's text height.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = GarmerixColors.textPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text("Save")
        }
    }
}
