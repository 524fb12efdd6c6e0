/*
 * Stops the traffic monitor by clearing its saved enabled flag and sending the VPN service a STOP
 * action.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.egress.EgressMonitorVpnService
import ai.garmerix.guardian.storage.SecurePrefs

import android.content.Context
import android.content.Intent

internal class AppRootVpnStopAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        SecurePrefs.setMonitorEnabled(context, false)
        // The stop request is sent through startService with an action string. The running service
        // therefore gets it as a command, not as a plain stopService call.
        context.startService(
            Intent(context, EgressMonitorVpnService::class.java)
                .setAction("ai.garmerix.guardian.egress.STOP"),
        )
    }
}
