/*
 * Callback that sets the shared preset-dialog flag to true when invoked.
 */
package ai.garmerix.guardian

import androidx.compose.runtime.MutableState

class OpenPresetDialogAction(
    private val showPresetDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPresetDialog.value = true
    }
}
