/*
 * Invoking it sets the shared removal-target state to null, so no nominee stays marked for
 * removal.
 */
package ai.garmerix.guardian.sos

import androidx.compose.runtime.MutableState

// Clears the pending removal target.
internal class ClearRemoveTarget(
    private val removeTarget: MutableState<Nominee?>,
) : () -> Unit {
    override fun invoke() {
        removeTarget.value = null
    }
}
