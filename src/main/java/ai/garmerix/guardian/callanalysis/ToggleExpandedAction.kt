/*
 * Flips the shared expanded flag, so two calls restore the original state.
 */
package ai.garmerix.guardian.callanalysis

import androidx.compose.runtime.MutableState

internal class ToggleExpandedAction(private val expanded: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
