/*
 * Runs the supplied delete callback first, then hides the confirmation by setting the shared flag
 * false.
 */
package ai.garmerix.guardian.callanalysis

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteAction(
    private val onDelete: Function0<Unit>,
    private val confirmDelete: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        onDelete.invoke()
        confirmDelete.value = false
    }
}
