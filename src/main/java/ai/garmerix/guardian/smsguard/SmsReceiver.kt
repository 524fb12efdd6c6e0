/*
 * Handles incoming SMS broadcasts by rebuilding one message from the intent's parts and sending it
 * to background analysis. It drops any other action, and it does nothing while ProtectionGate does
 * not authorize the app. A coroutine runs SmsAnalyzer, records the analysis and any OTP-category
 * match, and for flagged results stores the entry and posts a scam notification. goAsync keeps the
 * broadcast pending until the finally block calls finish.
 */
package ai.garmerix.guardian.smsguard

import ai.garmerix.guardian.auth.ProtectionGate
import ai.garmerix.guardian.messages.FlaggedItem
import ai.garmerix.guardian.notify.GarmerixNotifier
import ai.garmerix.guardian.otpcontext.OtpInboxEvent
import ai.garmerix.guardian.otpcontext.OtpInboxTracker
import ai.garmerix.guardian.otpcontext.OtpMessageClassifier
import ai.garmerix.guardian.otpcontext.OtpSource

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SmsReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "SmsReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        // Skip when the user isn't logged in.
        if (!ProtectionGate.isAuthorized(context)) {
            Log.i(TAG, "onReceive SKIPPED — not logged in")
            return
        }

        val messages = try {
            Telephony.Sms.Intents.getMessagesFromIntent(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse SMS_RECEIVED intent", e)
            // The receiver returns before goAsync, so there is no pending result to finish.
            return
        }

        // A null or empty parts array yields no message, so nothing is analyzed or recorded.
        if (messages.isNullOrEmpty()) return

        // Reassemble a single logical SMS. Multipart messages arrive as
        // multiple `SmsMessage` objects; their bodies are joined in order.
        val sender = messages[0].originatingAddress ?: "unknown"
        // Parts are joined in array order with no separator, and a part with a null body adds
        // nothing; for example, "Your code" and " is 1234" become "Your code is 1234".
        val body = messages.joinToString(separator = "") { it.messageBody ?: "" }
        // Sender and timestamp come only from the first part.
        val timestamp = messages[0].timestampMillis

        // The coroutine outlives onReceive, so it keeps the application context instead of the
        // receiver's.
        val appContext = context.applicationContext
        val pendingResult = goAsync()

        // Analyze in the background; pendingResult keeps the broadcast
        // alive until the work finishes.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // This runs before OTP classification. A throw here, or in any later step, skips
                // the remaining steps for this message.
                val result = SmsAnalyzer.analyze(appContext, sender, body, timestamp)
                ai.garmerix.guardian.smsguard.SmsGuardRepository.recordAnalyzed(appContext)

                // Record OTP-category messages in the inbox tracker.
                OtpMessageClassifier.classify(
                    appContext, sender, body
                )?.let { match ->
                    OtpInboxTracker.record(
                        appContext,
                        OtpInboxEvent(
                            match.category,
                            timestamp,
                            OtpSource.SMS,
                            match.headerVerified
                        )
                    )
                }

                if (result.flagged) {
                    val entry = ai.garmerix.guardian.smsguard.SmsGuardRepository.recordFlagged(appContext, result)
                    // A matched category name such as FAKE_DELIVERY becomes "Fake delivery". When
                    // no category matched, the label is "Scam patterns".
                    val topCategory = result.categoryResults.firstOrNull { it.matched }
                        ?.category
                        ?.name
                        ?.replace('_', ' ')
                        ?.lowercase()
                        ?.replaceFirstChar { it.uppercase() }
                        ?: "Scam patterns"
                    val reason = result.reasons.firstOrNull() ?: "This message shows scam patterns."
                    // The key of the stored flagged entry goes with the notification, so it points
                    // at that record.
                    GarmerixNotifier.scamSms(
                        appContext,
                        sender,
                        topCategory,
                        reason,
                        FlaggedItem.Sms(entry).key
                    )
                }
                // No notification for messages that aren't flagged.
            } catch (e: Exception) {
                // Failures are logged and dropped, and the message is not retried.
                Log.e(TAG, "SMS analysis failed", e)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
