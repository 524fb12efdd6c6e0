/*
 * Runs the supplied delete callback first, then sets the card's confirmDelete flag back to false.
 */
package ai.garmerix.guardian.smsguard

import androidx.compose.runtime.MutableState

internal class FlaggedSmsCardDeleteAction(
    private val onDelete: () -> Unit,
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    onDelete()
    confirmDelete.value = false
  }
}
