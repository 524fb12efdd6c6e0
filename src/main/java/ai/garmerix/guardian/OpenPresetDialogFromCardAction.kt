/*
 * Sets a shared preset-dialog flag to true; its body is the same as OpenPresetDialogAction.
 */
package ai.garmerix.guardian

import androidx.compose.runtime.MutableState

class OpenPresetDialogFromCardAction(
    private val showPresetDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPresetDialog.value = true
    }
}
