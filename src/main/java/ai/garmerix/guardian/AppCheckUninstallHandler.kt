package ai.garmerix.guardian

import ai.garmerix.guardian.model.ActionKind
import ai.garmerix.guardian.model.CheckAction

import androidx.compose.runtime.MutableState

/** Routes an uninstall action to the parent's uninstall confirmation state. */
internal class AppCheckUninstallHandler(
    private val confirmUninstall: MutableState<CheckAction?>
) : (CheckAction) -> Unit {
    override fun invoke(action: CheckAction) {
        // Actions of any other kind are ignored, so this handler never launches anything itself.
        if (action.kind == ActionKind.UNINSTALL_APP) {
            confirmUninstall.value = action
        }
    }
}
