/*
 * Closes the clear-all prompt by setting its flag false without clearing anything.
 */
package ai.garmerix.guardian.callanalysis

import androidx.compose.runtime.MutableState

internal class DismissClearAllAction(private val confirmClearAll: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        confirmClearAll.value = false
    }
}
