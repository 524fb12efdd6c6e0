package ai.garmerix.guardian.smsguard

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

/** One flagged SMS: sender, severity and categories; tap to see why it was flagged. */
@Composable
fun FlaggedSmsCard(
    sms: FlaggedSms,
    onDelete: () -> Unit,
    highlighted: Boolean = false,
    sourceLabel: String = "SMS",
    icon: ImageVector = Icons.Filled.Sms,
) {
    val expanded = remember { mutableStateOf(highlighted) }
    val confirmDelete = remember { mutableStateOf(false) }
    val severityColor = when (sms.severity) {
        "CRITICAL" -> GarmerixColors.severityCritical
        "HIGH" -> GarmerixColors.severityHigh
        "MEDIUM" -> GarmerixColors.severityMedium
        else -> GarmerixColors.severityLow
    }
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = ExpandToggle(expanded)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
        border = if (highlighted) BorderStroke(2.dp, GarmerixColors.brandOrange) else null,
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = severityColor)
                Spacer(Modifier.width(8.dp))
                Text(
                    "$sourceLabel · ${sms.sender}",
                    color = GarmerixColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                Text(sms.severity, color = severityColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Text(
                sms.categories.joinToString(", ", transform = ReplaceUnderscores),
                color = GarmerixColors.textSecondary,
                fontSize = 13.sp
            )
            Text(
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(sms.timestampMillis)),
                color = GarmerixColors.textMuted,
                fontSize = 11.sp
            )
            if (expanded.value) {
                Spacer(Modifier.height(10.dp))
                sms.reasons.forEach { Text("• $it", color = GarmerixColors.textSecondary, fontSize = 12.sp) }
                if (sms.matchedPhrases.isNotEmpty()) {
                    Text("Phrases: " + sms.matchedPhrases.joinToString(", "), color = GarmerixColors.textMuted, fontSize = 12.sp)
                }
                if (sms.linkHosts.isNotEmpty()) {
                    Text("Links: " + sms.linkHosts.joinToString(", "), color = GarmerixColors.textMuted, fontSize = 12.sp)
                }
                sms.entities.forEach {
                    Text("${it.type.replace('_', ' ').lowercase()}: ${it.text}", color = GarmerixColors.textMuted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = ConfirmDeleteRequest(confirmDelete),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = GarmerixColors.severityCritical)
                ) { Text("Delete this copy") }
            }
        }
    }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = FlaggedSmsCardDismissAction(confirmDelete),
            title = { Text("Delete this flagged SMS?") },
            text = { Text("Only Garmerix.AI's copy is removed; the message stays in your SMS app.") },
            confirmButton = { TextButton(onClick = FlaggedSmsCardDeleteAction(onDelete, confirmDelete)) { Text("Delete") } },
            dismissButton = { TextButton(onClick = FlaggedSmsCardDismissAction(confirmDelete)) { Text("Cancel") } },
        )
    }
}
