package ai.garmerix.guardian.verifiedcall

import androidx.compose.runtime.MutableState

/** `onDismiss` for the change-name dialog — closes it only when not saving. */
internal class CloseNameDialogAction(
    private val busy: MutableState<Boolean>,
    private val showChangeName: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Dismissal is ignored mid-save, so the outcome still has an open dialog to appear in.
        if (!busy.value) showChangeName.value = false
    }
}
