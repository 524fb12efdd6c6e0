/*
 * Cancels a card's delete prompt by resetting its confirmation flag, without calling any delete.
 */
package ai.garmerix.guardian.smsguard

import androidx.compose.runtime.MutableState

internal class FlaggedSmsCardDismissAction(
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    confirmDelete.value = false
  }
}
