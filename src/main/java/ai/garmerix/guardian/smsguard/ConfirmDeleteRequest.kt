/*
 * Callable that sets a shared Compose boolean state to true; calling it again keeps it true.
 */
package ai.garmerix.guardian.smsguard

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteRequest(
    private val confirmDeleteState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        confirmDeleteState.value = true
    }
}
