package ai.garmerix.guardian.sos

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Add or edit dialog for a trusted contact, with its name, phone and email fields,
// their error states and the save and dismiss buttons.
@Composable
private fun NomineeFormDialog(
    nominee: Nominee?,
    otherNomineePhones: List<String>,
    otherNomineeEmails: List<String>,
    onDismiss: () -> Unit,
    onSave: (name: String, phone: String?, email: String?) -> Unit,
) {
    // Keyed on nominee?.id so opening the dialog for a different contact, or switching between add
    // and edit, reloads the fields. A new nominee object with the same id keeps the text already
    // typed.
    var name by remember(nominee?.id) { mutableStateOf(nominee?.name ?: "") }
    var phone by remember(nominee?.id) { mutableStateOf(nominee?.phoneE164 ?: "") }
    var email by remember(nominee?.id) { mutableStateOf(nominee?.email ?: "") }
    // Errors start null and are set only when Save is pressed, so untouched fields show no error
    // when the dialog opens.
    var nameError by remember { mutableStateOf<String?>(null) }
    var phoneError by remember { mutableStateOf<String?>(null) }
    var emailError by remember { mutableStateOf<String?>(null) }
    // These local functions share names with the error state variables. A call like
    // nameError(name) runs the function, and a plain nameError reads the state.
    fun nameError(v: String) = validateNomineeName(v)
    fun phoneError(v: String) = validateNomineeIdentifier(
        value = v, otherNominees = otherNomineePhones,
        invalidMessage = "Enter a 7-15 digit phone number with a country code (e.g. +15551230001).",
        sameAsGuardianMessage = "A nominee can't have the same phone number as you.",
        duplicateMessage = "This phone number is already used by another trusted contact.",
    )
    fun emailError(v: String) = validateNomineeIdentifier(
        value = v, otherNominees = otherNomineeEmails,
        invalidMessage = "Enter a valid email address.",
        sameAsGuardianMessage = "A nominee can't have the same email as you.",
        duplicateMessage = "This email is already used by another trusted contact.",
    )

    // Tapping outside the dialog or pressing back calls onDismiss, the same as Cancel, so nothing
    // is saved.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                nameError = nameError(name)
                phoneError = phoneError(phone)
                emailError = emailError(email)
                if (nameError == null && phoneError == null && emailError == null) {
                    // Save runs only when all three validators return null. The name is trimmed. A
                    // blank phone or email is passed as null, not as an empty string.
                    onSave(name.trim(), phone.trim().ifEmpty { null }, email.trim().ifEmpty { null })
                }
            }) { Text(if (nominee == null) "Add & request consent" else "Save changes (keep current consent)") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (nominee == null) "Add trusted contact" else "Edit ${nominee.name}") },
        text = {
            Column {
                OutlinedTextField(
                    value = name, onValueChange = { name = it; nameError = null },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Name") },
                    isError = nameError != null, singleLine = true,
                )
                nameError?.let { FieldError(it) }
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = phone, onValueChange = { phone = it; phoneError = null },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Phone") },
                    isError = phoneError != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                phoneError?.let { FieldError(it) }
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = email, onValueChange = { email = it; emailError = null },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Email") },
                    isError = emailError != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                emailError?.let { FieldError(it) }
                Spacer(Modifier.height(10.dp))
                Text(
                    "Editing the phone, email or name of an existing contact clears their consent — you'll need to review and give consent again, per the spec's own re-confirm-on-any-change rule.",
                    fontSize = 11.sp, color = GarmerixColors.textMuted, lineHeight = 15.sp,
                )
            }
        },
    )
}
