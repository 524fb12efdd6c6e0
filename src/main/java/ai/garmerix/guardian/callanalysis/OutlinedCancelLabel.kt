/*
 * Shows a bold 13sp "Cancel" text, which is slightly larger and heavier than the plain
 * CallAnalysisCancelLabel.
 */
package ai.garmerix.guardian.callanalysis

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.OutlinedCancelLabel() {
    // The RowScope receiver limits it to row-style content.
    Text("Cancel", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
