/*
 * Shows a small "Cancel" text in the secondary text color, and can only be called inside a
 * RowScope lambda.
 */
package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.CallAnalysisCancelLabel() {
    Text("Cancel", color = GarmerixColors.textSecondary, fontSize = 12.sp)
}
