/*
 * Dismiss handler that sets the clear-all confirmation flag back to false and leaves stored
 * messages untouched.
 */
package ai.garmerix.guardian.chatguard

import androidx.compose.runtime.MutableState

private class ConfirmClearAllDismissAction(
    private val confirmClearAll: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmClearAll.value = false
    }
}
