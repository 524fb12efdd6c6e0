/*
 * Snapshot transform for an accepted call: moves the phase to CONNECTING and sets a status message
 * naming the peer. All other fields carry over unchanged.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.CallPhase
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Snapshot

internal class CallAcceptedUpdate(
    private val peer: String,
) : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        return snapshot.copy(
            phase = CallPhase.CONNECTING,
            statusMessage = "Connecting to $peer…",
        )
    }
}
