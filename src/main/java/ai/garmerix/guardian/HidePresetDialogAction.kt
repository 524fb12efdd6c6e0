/*
 * Zero-argument callback that writes false into the shared preset-dialog flag held in Compose
 * state.
 */
package ai.garmerix.guardian

import androidx.compose.runtime.MutableState

class HidePresetDialogAction(
    private val showPresetDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPresetDialog.value = false
    }
}
