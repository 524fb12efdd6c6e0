/*
 * Wraps the nominee form's save step as a no-argument callback. It holds the other nominees'
 * phones and emails, the save callback, and the three field states with their three error states.
 */
package ai.garmerix.guardian.sos

import androidx.compose.runtime.MutableState

internal class NomineeSaveAction(
    private val otherNomineePhones: List<String>,
    private val otherNomineeEmails: List<String>,
    private val onSave: (String, String, String) -> Unit,
    private val nameState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val nameErrorState: MutableState<String?>,
    private val phoneErrorState: MutableState<String?>,
    private val emailErrorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Each call passes every held value, unchanged and in constructor order, to
        // nomineeFormDialogTrySave.
        nomineeFormDialogTrySave(
            otherNomineePhones, otherNomineeEmails, onSave,
            nameState, phoneState, emailState,
            nameErrorState, phoneErrorState, emailErrorState,
        )
    }
}
