package ai.garmerix.guardian.chatguard

import androidx.compose.runtime.MutableState

/** Confirm action of the delete dialog: runs onDelete, then closes the dialog. */
internal class FlaggedChatCardDeleteConfirm(
    private val onDelete: () -> Unit,
    private val confirmDeleteState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // onDelete runs before the flag is cleared, so if it throws, the dialog stays open.
        onDelete()
        confirmDeleteState.value = false
    }
}
