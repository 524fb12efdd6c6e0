/*
 * Renders the flagged SMS at a list index as a FlaggedSmsCard whose delete handler passes that
 * entry's id to SmsGuardRepository.delete.
 */
package ai.garmerix.guardian.smsguard

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SmsProtectionItemContent(
    private val items: List<FlaggedSms>,
    private val context: Context,
) {
  @Composable
  fun LazyItemScope.invoke(index: Int) {
    val sms = items[index]
    FlaggedSmsCard(sms, DeleteFlaggedSmsAction(context, sms))
  }
}
