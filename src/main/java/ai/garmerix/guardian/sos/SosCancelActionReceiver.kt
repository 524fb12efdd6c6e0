/*
 * Turns the cancel and snooze taps from the SOS send-window notification into calls on the
 * injected SosOrchestrator, keyed by the call id carried as an extra. intentFilter lists exactly
 * the two actions onReceive handles, so a receiver registered with it only gets intents it acts
 * on.
 */
package ai.garmerix.guardian.sos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

/**
 * Receives the cancel / snooze taps from the SOS send-window notification.
 */
class SosCancelActionReceiver(
    private val orchestrator: SosOrchestrator
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val callId = intent.getLongExtra(EXTRA_CALL_ID, -1L)
        // A missing call-id extra reads as -1, so an intent without a non-negative id is dropped
        // before its action is checked.
        if (callId < 0L) return

        when (intent.action) {
            ACTION_CANCEL -> {
                Log.i(TAG, "[SosCancelActionReceiver] cancel tapped for call=$callId")
                orchestrator.cancel(callId)
            }
            ACTION_SNOOZE -> {
                Log.i(TAG, "[SosCancelActionReceiver] snooze tapped for call=$callId")
                orchestrator.snoozeThisCall(callId)
            }
            else -> Unit
        }
    }

    companion object {
        private const val TAG = "SosCancelActionReceiver"

        const val ACTION_CANCEL = "ai.garmerix.guardian.sos.action.CANCEL"
        const val ACTION_SNOOZE = "ai.garmerix.guardian.sos.action.SNOOZE"
        const val EXTRA_CALL_ID = "ai.garmerix.guardian.sos.extra.CALL_ID"

        fun intentFilter(): IntentFilter = IntentFilter().apply {
            addAction(ACTION_CANCEL)
            addAction(ACTION_SNOOZE)
        }
    }
}
