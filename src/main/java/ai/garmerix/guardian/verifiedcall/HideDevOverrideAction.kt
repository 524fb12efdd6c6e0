/*
 * Wraps the dev-override dialog's visibility flag in a no-argument callback that always sets it to
 * false.
 */
package ai.garmerix.guardian.verifiedcall

import androidx.compose.runtime.MutableState

/** Closes the dev-override dialog. */
internal class HideDevOverrideAction(private val showDevOverride: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDevOverride.value = false
    }
}
