/*
 * Flips whether a check card shows its manual steps. Being a private top-level class, it is
 * visible only within this file.
 */
package ai.garmerix.guardian

import androidx.compose.runtime.MutableState

private class CheckCardManualStepsAction(
    private val showManualSteps: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showManualSteps.value = !showManualSteps.value
    }
}
