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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun NomineeCard(
    nominee: Nominee,
    nowMillis: Long,
    /** The protected user's own name — used in the arm-state text. */
    protectedUserName: String,
    /** Last transient status message, if any. */
    statusMessage: String?,
    /** True while an action is in progress. */
    busy: Boolean,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    onGiveConsent: () -> Unit,
    onReconfirmConsent: () -> Unit,
    onSendInvite: () -> Unit,
    onCheckStatus: () -> Unit,
) {
    // The state is derived from the caller's nowMillis, not stored, so a time-based state such as
    // stale consent only changes when the caller recomposes with a newer time.
    val state = NomineeArming.computeArmState(nominee, nowMillis)
    // Only ARMED gets the pass colour. Every DISARMED_* state shares the medium-severity colour.
    val stateColor = if (state == NomineeArmState.ARMED) GarmerixColors.statusPass
    else GarmerixColors.severityMedium

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            // Name + arming badge
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    nominee.name.ifBlank { "(no name)" },
                    color = GarmerixColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // The badge background is the state colour at 18% alpha, so the badge text and its
                // background always match.
                Box(
                    modifier = Modifier
                        .background(
                            stateColor.copy(alpha = 0.18f),
                            shape = RoundedCornerShape(8.dp),
                        )
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                ) {
                    Text(
                        if (state == NomineeArmState.ARMED) "ARMED" else "NOT ARMED",
                        color = stateColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                nominee.phoneE164.ifBlank { "No phone number" },
                color = GarmerixColors.textSecondary,
                fontSize = 12.sp,
            )
            Text(
                nominee.email.ifBlank { "No email address" },
                color = GarmerixColors.textSecondary,
                fontSize = 12.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                armReasonText(state, nominee, protectedUserName),
                color = GarmerixColors.textMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )

            // Inline onboarding actions, gated by the exclusive DISARMED_* arm states.
            when (state) {
                // These branches are exclusive because each matches one arm state. ARMED and any
                // other state show no onboarding action.
                NomineeArmState.DISARMED_NO_USER_CONSENT -> {
                    Spacer(modifier = Modifier.height(10.dp))
                    Button(
                        onClick = onGiveConsent,
                        modifier = Modifier.fillMaxWidth().height(42.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = GarmerixColors.brandBlue),
                    ) {
                        Icon(Icons.Filled.ThumbUp, contentDescription = null)
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("Give consent", fontSize = 13.sp)
                    }
                }
                NomineeArmState.DISARMED_CONSENT_STALE -> {
                    Spacer(modifier = Modifier.height(10.dp))
                    // Unlike the invite and check buttons, the consent buttons are not disabled
                    // while busy.
                    Button(
                        onClick = onReconfirmConsent,
                        modifier = Modifier.fillMaxWidth().height(42.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = GarmerixColors.brandOrange),
                    ) {
                        Icon(Icons.Filled.Refresh, contentDescription = null)
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("Re-confirm consent (annual)", fontSize = 13.sp)
                    }
                }
                NomineeArmState.DISARMED_NOMINEE_NOT_ACCEPTED -> {
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Both buttons are disabled while busy, so a second invite or check cannot
                        // start until the current action ends.
                        OutlinedButton(
                            onClick = onSendInvite,
                            enabled = !busy,
                            modifier = Modifier.weight(1f).height(40.dp),
                            shape = RoundedCornerShape(10.dp),
                        ) {
                            Icon(Icons.Filled.Send, contentDescription = null)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Send invite", fontSize = 12.sp)
                        }
                        OutlinedButton(
                            onClick = onCheckStatus,
                            enabled = !busy,
                            modifier = Modifier.weight(1f).height(40.dp),
                            shape = RoundedCornerShape(10.dp),
                        ) {
                            Icon(Icons.Filled.Refresh, contentDescription = null)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Check", fontSize = 12.sp)
                        }
                    }
                }
                else -> Unit
            }

            // Transient inline feedback.
            if (busy) {
                Spacer(modifier = Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp,
                        color = GarmerixColors.brandBlue,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        "Working…",
                        color = GarmerixColors.textMuted,
                        fontSize = 11.sp,
                    )
                }
            } else if (statusMessage != null) {
                // While busy, the spinner takes this slot, so a status message is only shown once
                // the action is no longer busy.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    statusMessage,
                    color = GarmerixColors.textMuted,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                )
            }

            // Timestamps
            if (nominee.userConsentGivenAtMillis != null) {
                Spacer(modifier = Modifier.height(8.dp))
                // The timestamp line appears only after consent is given. The re-confirm and
                // acceptance suffixes fall back to an empty string when their time is null.
                val consentAgo = timeAgo(nominee.userConsentGivenAtMillis, nowMillis)
                val reconfirmed = nominee.lastReconfirmedAtMillis
                    ?.let { " · re-confirmed ${timeAgo(it, nowMillis)}" } ?: ""
                val accepted = nominee.nomineeAcceptedAtMillis
                    ?.let { " · ${nominee.name} accepted ${timeAgo(it, nowMillis)}" } ?: ""
                Text(
                    "Consent given $consentAgo$reconfirmed$accepted",
                    color = GarmerixColors.textMuted,
                    fontSize = 10.sp,
                )
            }

            Spacer(modifier = Modifier.height(10.dp))
            Row {
                TextButton(onClick = onEdit) {
                    Icon(Icons.Filled.Edit, contentDescription = null)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Edit", fontSize = 12.sp)
                }
                Spacer(modifier = Modifier.width(4.dp))
                TextButton(onClick = onRemove) {
                    Icon(
                        Icons.Filled.Delete,
                        contentDescription = null,
                        tint = GarmerixColors.statusStop,
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Remove", color = GarmerixColors.statusStop, fontSize = 12.sp)
                }
            }
        }
    }
}

// ── Field validation ────────────────────────────────────────────────────────

private fun validateName(name: String): String? = when {
    name.isBlank() -> "Enter a name."
    // isBlank is checked first, so whitespace-only input gets "Enter a name." The length test uses
    // the trimmed value, so " a " counts as 1 character and is too short.
    name.trim().length < 2 -> "That name looks too short."
    else -> null
}

private fun validatePhone(phone: String): String? = when {
    phone.isBlank() -> "Enter a phone number — required to recognise this person if they call you directly."
    // Input is trimmed before matching. For example, "+91 98765 43210" passes: after the optional
    // '+', "91 98765 43210" is 14 characters that start and end with a digit.
    !PHONE_REGEX.matches(phone.trim()) -> "Enter a valid phone number, e.g. +91 98765 43210."
    else -> null
}

private fun validateEmail(email: String): String? = when {
    // Blank input gets the "required" message rather than the format error, because the blank
    // check runs first.
    email.isBlank() -> "Enter an email address — the only alert channel available today."
    !EMAIL_REGEX.matches(email.trim()) -> "Enter a valid email address."
    else -> null
}

private val EMAIL_REGEX = Regex("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}\$")
/**
 * After an optional '+', the number must be 8–16 characters of digits and spaces that start and
 * end with a digit, and spaces count toward that length. Hyphens and parentheses never match.
 */
private val PHONE_REGEX = Regex("^\\+?[0-9][0-9 ]{6,14}[0-9]\$")
