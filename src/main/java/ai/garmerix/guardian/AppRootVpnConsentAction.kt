/*
 * Starts the traffic monitor VPN. If the system still needs user consent, it asks for that first.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.egress.EgressMonitorVpnService
import ai.garmerix.guardian.storage.SecurePrefs

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal class AppRootVpnConsentAction(
    private val context: Context,
    private val vpnConsentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() {
        // prepare returns an intent while the user still has to approve this app as the VPN. It
        // returns null once consent is in place.
        val intent = VpnService.prepare(context)
        Log.i("EgressMonitor", "prepare() returned ${if (intent == null) "null (already granted)" else "an intent"}")
        if (intent != null) {
            // This branch only shows the consent dialog. Nothing is saved and no service is
            // started here.
            vpnConsentLauncher.launch(intent)
        } else {
            // Consent is already held, so the enabled flag is stored first and then the service is
            // started.
            SecurePrefs.setMonitorEnabled(context, true)
            context.startService(Intent(context, EgressMonitorVpnService::class.java))
        }
    }
}
