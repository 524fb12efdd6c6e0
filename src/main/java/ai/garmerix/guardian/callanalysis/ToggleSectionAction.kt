/*
 * Inverts the expanded flag on each call: false becomes true, and true becomes false.
 */
package ai.garmerix.guardian.callanalysis

import androidx.compose.runtime.MutableState

internal class ToggleSectionAction(private val expanded: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
