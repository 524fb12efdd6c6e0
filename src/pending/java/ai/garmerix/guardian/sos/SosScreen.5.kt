package ai.garmerix.guardian.sos

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/**
 * Trims the fields, stores each field's error (or null) in its state, and calls onSave with the
 * trimmed values only when all three pass.
 */
private fun trySave(
    taken: List<String>,
    takenEmails: List<String>,
    onSave: (String, String, String) -> Unit,
    nameField: MutableState<String>,
    phoneField: MutableState<String>,
    emailField: MutableState<String>,
    nameError: MutableState<String?>,
    phoneError: MutableState<String?>,
    emailError: MutableState<String?>,
) {
    val n = nameField.value.trim()
    val p = phoneField.value.trim()
    val e = emailField.value.trim()
    val nErr = validateName(n)
    // Inline duplicate check: flag a nominee phone/email already in use by another
    // contact once the format itself is valid.
    val pErr = validatePhone(p) ?: if (taken.map { normalizePhoneForMatch(it) }.contains(normalizePhoneForMatch(p)))
        "This phone number is already used by another trusted contact." else null
    val eFormat = validateEmail(e)
    val eErr = when {
        eFormat != null -> eFormat
        // Emails match ignoring case, so an address differing only in letter case counts as taken;
        // stored entries are compared untrimmed.
        takenEmails.any { it.equals(e, ignoreCase = true) } ->
            "This email is already used by another trusted contact."
        else -> null
    }
    // All three errors are set before the save check, so every invalid field shows its message at
    // once and earlier errors clear.
    nameError.value = nErr
    phoneError.value = pErr
    emailError.value = eErr
    if (nErr == null && pErr == null && eErr == null) onSave(n, p, e)
}

@Composable
private fun FieldError(message: String) {
    Text(message, color = GarmerixColors.severityCritical, fontSize = 11.sp,
        lineHeight = 14.sp)
}

/**
 * Inline consent dialog. Asks for confirmation that the nominee has consented to be
 * notified; [onAccept] and [onDecline] hand the choice back to the caller.
 */
@Composable
private fun ConsentDialog(
    nomineeName: String,
    protectedUserName: String,
    /** True to show the re-confirm title and button text instead of the first-time ones. */
    isReconfirm: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Back or an outside tap runs onDecline, so only the confirm button counts as consent.
    AlertDialog(
        onDismissRequest = onDecline,
        title = {
            Text(
                if (isReconfirm) "Re-confirm consent for $nomineeName" else "Consent to notify $nomineeName",
            )
        },
        text = {
            Text(
                SosMessages.consentPrompt(nomineeName, protectedUserName),
                color = GarmerixColors.textPrimary,
                fontSize = 13.sp, lineHeight = 18.sp,
            )
        },
        confirmButton = {
            TextButton(onClick = onAccept) {
                Text(
                    if (isReconfirm) "Re-confirm and save" else "I have their consent",
                )
            }
        },
        dismissButton = { TextButton(onClick = onDecline) { Text("Cancel") } },
    )
}
