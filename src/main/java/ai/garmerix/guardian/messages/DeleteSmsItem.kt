/*
 * Wraps removal of one flagged SMS as a no-argument callback.
 */
package ai.garmerix.guardian.messages

import ai.garmerix.guardian.smsguard.SmsGuardRepository
import android.content.Context

internal class DeleteSmsItem(
    private val context: Context,
    private val flaggedItem: FlaggedItem
) : () -> Unit {
    override fun invoke() {
        // The item must be FlaggedItem.Sms; any other subtype makes this cast throw.
        SmsGuardRepository.delete(context, (flaggedItem as FlaggedItem.Sms).sms.id)
    }
}
