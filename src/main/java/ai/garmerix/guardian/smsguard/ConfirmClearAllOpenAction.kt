/*
 * Sets the clear-all confirmation flag to true; the header row's Clear all button uses this.
 */
package ai.garmerix.guardian.smsguard

import androidx.compose.runtime.MutableState

internal class ConfirmClearAllOpenAction(
    private val confirmClearAll: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    confirmClearAll.value = true
  }
}
