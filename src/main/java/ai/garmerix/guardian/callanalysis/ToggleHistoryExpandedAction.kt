/*
 * A no-argument callback that flips the shared historyExpanded state, so each call switches
 * between expanded and collapsed.
 */
package ai.garmerix.guardian.callanalysis

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class ToggleHistoryExpandedAction(
    private val historyExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        historyExpanded.value = !historyExpanded.value
    }
}
