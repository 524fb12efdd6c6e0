/*
 * Shows a small "Permission needed" notice in the medium-severity color.
 */
package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun PermissionNeededLabel() {
    // It has no scope receiver, so unlike the other labels it can be called from any composable.
    Text("Permission needed", color = GarmerixColors.severityMedium, fontSize = 12.sp)
}
