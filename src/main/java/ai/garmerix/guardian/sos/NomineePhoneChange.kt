/*
 * Handles phone-field edits by storing the new text and clearing the phone error, so a stale
 * message disappears as the user types.
 */
package ai.garmerix.guardian.sos

import androidx.compose.runtime.MutableState

internal class NomineePhoneChange(
    private val phoneState: MutableState<String>,
    private val phoneErrorState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        phoneState.value = it; phoneErrorState.value = null
    }
}
