/*
 * Raises the clear-all confirmation flag; calling it again while true changes nothing.
 */
package ai.garmerix.guardian.chatguard

import androidx.compose.runtime.MutableState

private class ConfirmClearAllOpenAction(
    private val confirmClearAll: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmClearAll.value = true
    }
}
