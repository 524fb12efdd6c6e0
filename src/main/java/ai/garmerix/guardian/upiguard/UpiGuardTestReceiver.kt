package ai.garmerix.guardian.upiguard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receiver that lets test broadcasts drive UpiGuard without a real QR scan.
 *
 * Actions:
 * - [ACTION_TEST_PAYEE] — inject a payee. Extras: `vpa` (required),
 *   `pn` (payee name, optional), `am` (amount, optional).
 * - [ACTION_TEST_ARM] — arm without a payee. Optional extra: `pkg`.
 * - [ACTION_TEST_DISARM] — disarm.
 */
class UpiGuardTestReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        when (intent.action) {
            ACTION_TEST_ARM -> {
                val pkg = intent.getStringExtra("pkg")
                UpiGuardController.testForceArm(app, pkg)
                Log.i(TAG, "$ACTION_TEST_ARM pkg=$pkg")
            }
            ACTION_TEST_DISARM -> {
                UpiGuardController.testForceDisarm(app)
                Log.i(TAG, ACTION_TEST_DISARM)
            }
            ACTION_TEST_PAYEE -> {
                val vpa = intent.getStringExtra("vpa")
                if (vpa.isNullOrBlank()) {
                    Log.w(TAG, "$ACTION_TEST_PAYEE missing required extra 'vpa'")
                    return
                }
                val name = intent.getStringExtra("pn")
                val amount = if (intent.hasExtra("am")) intent.getIntExtra("am", 0) else null
                UpiGuardController.testInjectPayee(app, vpa, name, amount)
                Log.i(TAG, "$ACTION_TEST_PAYEE vpa=$vpa pn=$name am=$amount")
            }
            else -> {}
        }
    }

    companion object {
        const val ACTION_TEST_PAYEE = "ai.garmerix.guardian.upiguard.TEST_PAYEE"
        const val ACTION_TEST_ARM = "ai.garmerix.guardian.upiguard.TEST_ARM"
        const val ACTION_TEST_DISARM = "ai.garmerix.guardian.upiguard.TEST_DISARM"
        private const val TAG = "UpiGuardTestReceiver"
    }
}
