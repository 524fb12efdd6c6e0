package ai.garmerix.guardian.chatguard

import androidx.compose.runtime.MutableState

/** Dismiss action of the delete dialog: closes it without deleting. */
internal class FlaggedChatCardDismiss(
    private val confirmDeleteState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This only clears the flag and never calls any delete action.
        confirmDeleteState.value = false
    }
}
