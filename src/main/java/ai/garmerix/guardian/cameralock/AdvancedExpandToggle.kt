/*
 * Flips the shared expanded flag of the advanced section on each call, so repeated taps alternate
 * between open and closed.
 */
package ai.garmerix.guardian.cameralock

import androidx.compose.runtime.MutableState

@Suppress("unused")
internal class AdvancedExpandToggle(
    private val advancedExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        advancedExpanded.value = !advancedExpanded.value
    }
}
