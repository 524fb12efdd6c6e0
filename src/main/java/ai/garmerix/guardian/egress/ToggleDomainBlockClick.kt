/*
 * Click handler that toggles the observed flow's domain in the block list. Only when the toggle
 * added a block does it send a block_added telemetry event, carrying the stored user id.
 */
package ai.garmerix.guardian.egress

import ai.garmerix.guardian.storage.SecurePrefs
import ai.garmerix.guardian.telemetry.TelemetryClient
import android.content.Context

internal class ToggleDomainBlockClick(
    private val flow: ObservedFlow,
    private val context: Context,
) : () -> Unit {
        override fun invoke() {
            val added = EgressRepository.toggleDomainBlock(flow.domain)
            if (added) {
                TelemetryClient.send(context, "block_added", SecurePrefs.getUserId(context))
            }
        }
    }
