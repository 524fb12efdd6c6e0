/*
 * Callable that flips a shared Compose boolean state, so two calls restore its original value.
 */
package ai.garmerix.guardian.smsguard

import androidx.compose.runtime.MutableState

internal class ExpandToggle(private val expandedState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        expandedState.value = !expandedState.value
    }
}
