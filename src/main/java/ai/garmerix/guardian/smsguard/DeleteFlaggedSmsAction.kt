/*
 * Deletes one flagged SMS by passing its id to SmsGuardRepository.delete; SmsProtectionItemContent
 * builds one for each row.
 */
package ai.garmerix.guardian.smsguard

import android.content.Context

internal class DeleteFlaggedSmsAction(
    private val context: Context,
    private val entry: FlaggedSms,
) : () -> Unit {
  override fun invoke() {
    SmsGuardRepository.delete(context, entry.id)
  }
}
