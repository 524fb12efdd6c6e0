/*
 * Confirm handler for clearing all entries: calls SmsGuardRepository.clearAll, then sets false the
 * flag that ConfirmClearAllOpenAction sets true.
 */
package ai.garmerix.guardian.smsguard

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ClearAllAction(
    private val context: Context,
    private val confirmClearAll: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    SmsGuardRepository.clearAll(context)
    confirmClearAll.value = false
  }
}
