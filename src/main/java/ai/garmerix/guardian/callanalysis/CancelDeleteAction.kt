/*
 * Closes the delete confirmation by setting the shared flag false, leaving data untouched.
 */
package ai.garmerix.guardian.callanalysis

import androidx.compose.runtime.MutableState

internal class CancelDeleteAction(private val confirmDelete: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        confirmDelete.value = false
    }
}
