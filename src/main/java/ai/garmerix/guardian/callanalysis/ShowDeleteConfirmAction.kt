/*
 * Opens the delete confirmation by setting the shared flag true; repeated calls change nothing.
 */
package ai.garmerix.guardian.callanalysis

import androidx.compose.runtime.MutableState

internal class ShowDeleteConfirmAction(private val confirmDelete: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        confirmDelete.value = true
    }
}
