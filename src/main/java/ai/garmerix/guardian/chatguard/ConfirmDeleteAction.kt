/*
 * Raises the delete confirmation flag to true; it deletes nothing itself, only records the
 * request.
 */
package ai.garmerix.guardian.chatguard

import androidx.compose.runtime.MutableState

private class ConfirmDeleteAction(
    private val confirmDelete: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = true
    }
}
