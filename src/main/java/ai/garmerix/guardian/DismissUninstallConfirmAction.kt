/*
 * Zero-argument callback that resets the shared pending uninstall action in Compose state to null.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.model.CheckAction

import androidx.compose.runtime.MutableState

class DismissUninstallConfirmAction(
    private val confirmUninstall: MutableState<CheckAction?>,
) : () -> Unit {
    override fun invoke() {
        confirmUninstall.value = null
    }
}
