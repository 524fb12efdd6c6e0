package ai.garmerix.guardian.callanalysis

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Broadcast receiver for probe hooks: starts the mic probe or the premise test
 * capture depending on the received action.
 */
class CallAnalysisMicProbeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Actions other than the two below are ignored.
        when (intent.action) {
            ACTION_MIC_PROBE -> {
                Log.i(TAG, "[MicProbe] $ACTION_MIC_PROBE received — starting mic probe capture")
                // The application context is passed because the receiver's context is valid only
                // during onReceive().
                MicProbeRunner.start(context.applicationContext)
            }
            ACTION_PREMISE_TEST -> {
                Log.i(TAG, "[Premise] $ACTION_PREMISE_TEST received — starting premise test capture")
                PremiseTestRunner.start(context.applicationContext)
            }
        }
    }

    companion object {
        private const val TAG = "CallAnalysis"

        /** Broadcast action that starts the mic probe capture. */
        const val ACTION_MIC_PROBE = "ai.garmerix.guardian.MIC_PROBE"

        /** Broadcast action that starts the premise test capture. */
        const val ACTION_PREMISE_TEST = "ai.garmerix.guardian.PREMISE_TEST"
    }
}
