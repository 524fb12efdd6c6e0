/*
 * Handles name-field edits by storing the new text and clearing the name error, so a stale message
 * disappears as the user types.
 */
package ai.garmerix.guardian.sos

import androidx.compose.runtime.MutableState

internal class NomineeNameChange(
    private val nameState: MutableState<String>,
    private val nameErrorState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        nameState.value = it; nameErrorState.value = null
    }
}
