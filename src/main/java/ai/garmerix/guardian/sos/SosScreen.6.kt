package ai.garmerix.guardian.sos

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Card that lets the user send a correction after an SOS alert was sent by mistake. */
@Composable
private fun FalseAlarmCard(retracting: Boolean, canRetract: Boolean, onRetract: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                text = "FALSE ALARM?",
                color = GarmerixColors.textMuted,
                fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.0.sp,
            )
            Spacer(Modifier.height(6.dp))
            // With nothing sent, the button stays visible but disabled, and this text explains why
            // instead of hiding the card.
            Text(
                text = if (canRetract) {
                    "If an SOS alert was just sent and you're actually fine, send an immediate correction to your trusted contacts. A retraction seconds later repairs most of the worry; staying silent does not."
                } else {
                    "No SOS alert has been sent yet, so there's nothing to retract."
                },
                color = GarmerixColors.textSecondary, fontSize = 12.sp, lineHeight = 16.sp,
            )
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = onRetract,
                modifier = Modifier.fillMaxWidth().height(44.dp),
                enabled = canRetract && !retracting,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GarmerixColors.severityMedium),
            ) {
                // While retracting, the spinner replaces the label; the button is disabled during
                // this state, so it needs no tap handling of its own.
                if (retracting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp), strokeWidth = 2.dp,
                        color = GarmerixColors.textOnPrimary,
                    )
                } else {
                    Text("This was a false alarm", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * This `when` is an expression with no else branch, so adding a new trigger condition fails to
 * compile until it gets a label here.
 */
private fun triggerConditionLabel(condition: SosTriggerCondition): String = when (condition) {
    SosTriggerCondition.C1A_TELECOM_SIM_CODE_REQUESTED -> "SIM/telecom code + code request"
    SosTriggerCondition.C1B_SPOKEN_DIGITS_MATCH_LIVE_OTP -> "Spoke a live OTP aloud"
    SosTriggerCondition.C1C_ISOLATION_CLUSTER -> "Isolation-script cluster"
    SosTriggerCondition.C1D_OTP_ARRIVED_DURING_CALL_PLUS_ISOLATION -> "OTP during call + isolation"
}

/** Map an outcome to a human label + color for the evidence log. */
private fun outcomeLabelAndColor(outcome: SosEvidenceOutcome): Pair<String, Color> = when (outcome) {
    // Exhaustive like the trigger labels. Outcomes the user resolved use statusPass, blocked or
    // retried ones use severityMedium, and SENT and NO_ARMED_NOMINEE share severityCritical.
    SosEvidenceOutcome.NOT_TRIGGERED -> "Not triggered" to GarmerixColors.textMuted
    SosEvidenceOutcome.BLOCKED_BY_VETO -> "Blocked — safety check" to GarmerixColors.severityMedium
    SosEvidenceOutcome.BLOCKED_AWAITING_USER_WARNING ->
        "Blocked — waiting for warning" to GarmerixColors.severityMedium
    SosEvidenceOutcome.CANCELLED_BY_USER -> "Cancelled by you" to GarmerixColors.statusPass
    SosEvidenceOutcome.SNOOZED_BY_USER -> "Snoozed for this call" to GarmerixColors.statusPass
    SosEvidenceOutcome.BLOCKED_BY_RATE_LIMIT -> "Blocked — already sent this month" to GarmerixColors.severityMedium
    SosEvidenceOutcome.NO_ARMED_NOMINEE -> "Not sent — no armed contact" to GarmerixColors.severityCritical
    SosEvidenceOutcome.SENT -> "Sent" to GarmerixColors.severityCritical
    SosEvidenceOutcome.SEND_FAILED -> "Send failed — queued for retry" to GarmerixColors.severityMedium
    SosEvidenceOutcome.RETRACTED -> "Retracted (false alarm)" to GarmerixColors.statusPass
}
