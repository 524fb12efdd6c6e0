package ai.garmerix.guardian.sos

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Evidence card that lists the most recent SOS log entries, newest first, with a refresh button.
@Composable
private fun EvidenceCard(entries: List<SosEvidenceEntry>, onRefresh: () -> Unit) {
    // remember keeps one formatter across recompositions instead of building one per entry per
    // frame. The locale is read once, when the formatter is first created.
    val formatter = remember { SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "EVIDENCE LOG",
                    color = GarmerixColors.textMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    modifier = Modifier.weight(1f),
                )
                // The button is shrunk to 28dp so the header row stays compact beside the small
                // title text.
                IconButton(onClick = onRefresh, modifier = Modifier.size(28.dp)) {
                    Icon(
                        Icons.Default.Refresh,
                        contentDescription = "Refresh evidence log",
                        tint = GarmerixColors.textMuted,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "Every time an SOS condition is even considered — sent, blocked, cancelled, " +
                    "or skipped — a record is kept here, on this device only, so you can see " +
                    "exactly why an alert did or didn't go out.",
                color = GarmerixColors.textMuted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
            Spacer(Modifier.height(10.dp))

            // An empty list shows a placeholder line instead of an empty column.
            if (entries.isEmpty()) {
                Text("No SOS activity recorded yet.", color = GarmerixColors.textMuted, fontSize = 12.sp)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The list is read as oldest-first, so asReversed() gives a newest-first view
                    // without copying, and take(15) keeps the 15 latest. With 40 entries, indices
                    // 39 down to 25 are shown.
                    entries.asReversed().take(15).forEach { entry ->
                        val (label, labelColor) = outcomeLabelAndColor(entry.outcome)
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(GarmerixColors.surfaceElevated, RoundedCornerShape(10.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .background(labelColor.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                                        .padding(horizontal = 8.dp, vertical = 3.dp),
                                ) {
                                    Text(label, color = labelColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                }
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    runCatching { formatter.format(Date(entry.firedAtMillis)) }.getOrDefault("—"),
                                    color = GarmerixColors.textMuted,
                                    fontSize = 11.sp,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // Each detail section is drawn only when it has content, so an entry
                            // with no matches or vetoes shows just its badge and time.
                            if (entry.matchedConditions.isNotEmpty()) {
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    "Matched: ${entry.matchedConditions.joinToString(", ") { it.userFacingLabel() }}",
                                    color = GarmerixColors.textSecondary,
                                    fontSize = 11.sp,
                                    lineHeight = 15.sp,
                                )
                            }
                            if (entry.blockedByVetoes.isNotEmpty()) {
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    "Blocked by: ${entry.blockedByVetoes.joinToString(", ") { it.userFacingLabel() }}",
                                    color = GarmerixColors.textSecondary,
                                    fontSize = 11.sp,
                                    lineHeight = 15.sp,
                                )
                            }
                            // isNotBlank also hides notes that are only whitespace, so no empty
                            // line is rendered.
                            if (entry.note.isNotBlank()) {
                                Spacer(Modifier.height(2.dp))
                                Text(entry.note, color = GarmerixColors.textMuted, fontSize = 11.sp, lineHeight = 15.sp)
                            }
                        }
                    }
                    // This footer appears only when the cap above dropped entries. Its 15 must
                    // stay equal to the take(15) limit, or the count it reports will be wrong.
                    if (entries.size > 15) {
                        Text(
                            "Showing the 15 most recent of ${entries.size} entries.",
                            color = GarmerixColors.textMuted,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
        }
    }
}
