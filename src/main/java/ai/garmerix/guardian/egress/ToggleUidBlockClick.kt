/*
 * Click handler that toggles a block on the observed flow's UID, passing the app label along. Only
 * when the toggle added a block does it send a block_added telemetry event with the stored user
 * id.
 */
package ai.garmerix.guardian.egress

import ai.garmerix.guardian.storage.SecurePrefs
import ai.garmerix.guardian.telemetry.TelemetryClient
import android.content.Context

internal class ToggleUidBlockClick(
    private val flow: ObservedFlow,
    private val context: Context,
) : () -> Unit {
        override fun invoke() {
            val added = EgressRepository.toggleUidBlock(flow.uid, flow.appLabel)
            if (added) {
                TelemetryClient.send(context, "block_added", SecurePrefs.getUserId(context))
            }
        }
    }
