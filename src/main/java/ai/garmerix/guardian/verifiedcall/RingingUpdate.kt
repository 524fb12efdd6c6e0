/*
 * Sets statusMessage from the snapshot's own peerUsername, so that field needs to be set
 * beforehand.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Snapshot

internal object RingingUpdate : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        return snapshot.copy(statusMessage = "Calling ${snapshot.peerUsername}…")
    }
}
