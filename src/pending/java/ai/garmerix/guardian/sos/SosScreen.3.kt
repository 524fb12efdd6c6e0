package ai.garmerix.guardian.sos

import ai.garmerix.guardian.ui.theme.GarmerixColors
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
import androidx.compose.material.icons.filled.ContactEmergency
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Part of the SOS screen: the empty-state card shown when no trusted contacts exist,
 * the error banner with a retry action, and helper text for nominee arming status.
 */

@Composable
private fun EmptyStateCard(onAddClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null description keeps screen readers on the heading and body text rather than the
            // icon.
            Icon(
                imageVector = Icons.Default.ContactEmergency,
                contentDescription = null,
                tint = GarmerixColors.textMuted,
                modifier = Modifier.size(40.dp),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "No trusted contacts yet",
                color = GarmerixColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Add up to 2 people — family or a close friend — who Garmerix can email if " +
                    "it detects strong signs you're being scammed on a call (e.g. a scammer walking " +
                    "you through a SIM-swap code, or pressuring you into isolation). Until you add " +
                    "and consent to at least one, this protection does nothing — no alert can ever be sent.",
                color = GarmerixColors.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(14.dp))
            Button(
                onClick = onAddClick,
                colors = ButtonDefaults.buttonColors(containerColor = GarmerixColors.brandBlue),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
            ) {
                Text("+ Add Contact", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun ErrorBanner(message: String, onRetry: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = GarmerixColors.severityCritical.copy(alpha = 0.12f),
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative; the message text carries the meaning for screen readers.
            Icon(
                imageVector = Icons.Default.ErrorOutline,
                contentDescription = null,
                tint = GarmerixColors.severityCritical,
            )
            Spacer(Modifier.width(10.dp))
            // Weight gives the message all width left after the icon and Retry, so long errors
            // wrap instead of pushing the button off the row.
            Text(
                text = message,
                color = GarmerixColors.textPrimary,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onRetry) {
                Text("Retry", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Plain-language explanation of what a given arm state means for this contact.
 */
private fun armReasonText(
    state: NomineeArmState,
    nominee: Nominee,
    protectedUserName: String,
): String = when (state) {
    // The `when` has no else branch, so adding a NomineeArmState value stops compilation until it
    // gets its own text here.
    NomineeArmState.DISARMED_MISSING_PHONE ->
        "No phone number on file — required so Garmerix can recognise ${nominee.name.ifBlank { "this contact" }} if they're the one actually on the call with you."
    NomineeArmState.DISARMED_MISSING_EMAIL ->
        "No email address on file — email is the only alert channel available today."
    NomineeArmState.DISARMED_NO_USER_CONSENT ->
        "Waiting for your consent — tap \"Give consent\" to review the exact message that would be sent."
    NomineeArmState.DISARMED_NOMINEE_NOT_ACCEPTED ->
        "Waiting for ${nominee.name.ifBlank { "them" }} to accept — they haven't confirmed they want to receive this alert."
    NomineeArmState.DISARMED_CONSENT_STALE ->
        "Your consent is more than 90 days old — please re-confirm it."
    NomineeArmState.ARMED ->
        "Armed — Garmerix may automatically email ${nominee.name.ifBlank { "this contact" }} to check in on $protectedUserName if a strong, specific scam signal is detected on a call."
}

/**
 * Formats the gap between two epoch-millisecond times as a coarse label. Each unit is truncated,
 * not rounded: 90 minutes reads "1 hr ago" and 3000 minutes reads "2 d ago".
 */
private fun timeAgo(millis: Long, nowMillis: Long): String {
    // Integer division drops partial minutes, so anything under 60 000 ms becomes 0.
    val minutes = (nowMillis - millis) / 60000
    return when {
        // A timestamp later than nowMillis gives zero or a negative count, which also lands here
        // as "just now".
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        // 1440 is minutes per day; below it the label is in whole hours.
        minutes < 1440 -> "${minutes / 60} hr ago"
        else -> "${minutes / 1440} d ago"
    }
}
