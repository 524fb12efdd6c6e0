package ai.garmerix.guardian.chatguard

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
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

/** One flagged chat message: app, sender and categories; tap to see the evidence per category. */
@Composable
fun FlaggedChatCard(
    msg: FlaggedChatMessage,
    onDelete: () -> Unit,
    highlighted: Boolean = false,
    icon: ImageVector = Icons.Filled.Chat,
) {
    val expanded = remember { mutableStateOf(highlighted) }
    val confirmDelete = remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = ExpandedToggleAction(expanded)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
        border = if (highlighted) BorderStroke(2.dp, GarmerixColors.brandOrange) else null,
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = GarmerixColors.severityHigh)
                Spacer(Modifier.width(8.dp))
                Text(
                    "${msg.sourceAppLabel} · ${msg.sender}",
                    color = GarmerixColors.textPrimary,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                msg.categories.joinToString(", ", transform = EvidenceCategoryLabel),
                color = GarmerixColors.textSecondary,
                fontSize = 13.sp
            )
            Text(
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(msg.timestampMillis)),
                color = GarmerixColors.textMuted,
                fontSize = 11.sp
            )
        }
        AnimatedVisibility(visible = expanded.value) {
            FlaggedChatCardContent(msg, msg.categories.any { it.categoryName == "SEXTORTION" }, confirmDelete)
        }
    }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = FlaggedChatCardDismiss(confirmDelete),
            title = { Text("Delete this flagged message?") },
            text = { Text("Only Garmerix.AI's copy is removed; the chat itself is untouched.") },
            confirmButton = { TextButton(onClick = FlaggedChatCardDeleteConfirm(onDelete, confirmDelete)) { Text("Delete") } },
            dismissButton = { TextButton(onClick = FlaggedChatCardDismiss(confirmDelete)) { Text("Cancel") } },
        )
    }
}

/** Why one category matched: the phrases, the explanation and how a genuine message differs. */
@Composable
internal fun CategoryExplanationBlock(evidence: StoredChatCategoryEvidence) {
    Column(Modifier.fillMaxWidth().background(GarmerixColors.surfaceElevated, RoundedCornerShape(10.dp)).padding(12.dp)) {
        Text(evidence.categoryName.categoryLabel(), color = GarmerixColors.severityHigh, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        if (evidence.matchedPhrases.isNotEmpty()) {
            Text(
                "Matched: " + evidence.matchedPhrases.joinToString(", ") { "\"$it\"" },
                color = GarmerixColors.textSecondary,
                fontSize = 12.sp
            )
        }
        Text(evidence.explanation, color = GarmerixColors.textPrimary, fontSize = 12.sp)
        evidence.genuineContrast?.let {
            Text("A genuine message: $it", color = GarmerixColors.textMuted, fontSize = 12.sp)
        }
    }
}

/** What to do when someone threatens to share intimate images. */
@Composable
internal fun SextortionGuidanceCard() {
    Column(Modifier.fillMaxWidth().background(GarmerixColors.surfaceElevated, RoundedCornerShape(10.dp)).padding(12.dp)) {
        Text("If someone is threatening you", color = GarmerixColors.danger, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(
            "Do not pay — paying leads to more demands. Stop replying, but keep the chat and screenshots as " +
                "evidence. Report it at cybercrime.gov.in or call 1930, and tell someone you trust. You are not to blame.",
            color = GarmerixColors.textSecondary,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }
}
