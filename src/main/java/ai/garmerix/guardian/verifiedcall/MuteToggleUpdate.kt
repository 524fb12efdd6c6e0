/*
 * Snapshot transform that sets muted to newMuted as given. It never reads the current flag, so
 * nothing is flipped here.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Snapshot

internal class MuteToggleUpdate(
    private val newMuted: Boolean,
) : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        return snapshot.copy(muted = newMuted)
    }
}
