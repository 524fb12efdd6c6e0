/*
 * Shows the explanatory paragraph for the test-only mic diagnostic toggle, in small
 * secondary-colored text, and can only be called from a ColumnScope.
 */
package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.MicDiagnosticNoteText() {
    // Each concatenated piece ends with a space so the joined sentence keeps its word breaks, and
    // a 16sp line height on 12sp text adds 4sp leading per wrapped line.
    Text(
        "Test-only. With this on, the NEXT call automatically runs a mic diagnostic instead of normal live " +
            "protection — it tries every microphone source for a few seconds each and logs which one (if any) can " +
            "hear the call, then stops. Turn this off again after your test call.",
        color = GarmerixColors.textSecondary,
        fontSize = 12.sp,
        lineHeight = 16.sp
    )
}
