/*
 * Handles email-field edits by storing the new text and clearing the email error, so a stale
 * message disappears as the user types.
 */
package ai.garmerix.guardian.sos

import androidx.compose.runtime.MutableState

internal class NomineeEmailChange(
    private val emailState: MutableState<String>,
    private val emailErrorState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        emailState.value = it; emailErrorState.value = null
    }
}
