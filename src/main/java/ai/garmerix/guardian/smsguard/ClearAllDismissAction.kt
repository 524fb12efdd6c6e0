/*
 * Dismiss handler that only resets the clear-all confirmation flag and deletes nothing.
 */
package ai.garmerix.guardian.smsguard

import androidx.compose.runtime.MutableState

internal class ClearAllDismissAction(
    private val confirmClearAll: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    confirmClearAll.value = false
  }
}
