/*
 * Snapshot transform for a scam detection: puts the technique label in a status message that
 * offers ending the call, and sets autoDisconnectCountdownSeconds to 0.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Snapshot

internal class ScamWarningUpdate(
    private val techniqueLabel: String,
) : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        return snapshot.copy(
            statusMessage = "Likely scam ($techniqueLabel). You can end this call.",
            autoDisconnectCountdownSeconds = 0,
        )
    }
}
