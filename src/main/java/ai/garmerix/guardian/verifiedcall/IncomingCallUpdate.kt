/*
 * Snapshot transform for an incoming call: sets the phase to INCOMING_RINGING and stores
 * fromUsername both as peerUsername and in the status message. Other fields are copied unchanged.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.CallPhase
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Snapshot

internal class IncomingCallUpdate(
    private val fromUsername: String,
) : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        return snapshot.copy(
            phase = CallPhase.INCOMING_RINGING,
            peerUsername = fromUsername,
            statusMessage = "$fromUsername is calling…",
        )
    }
}
