/*
 * Snapshot transform that rebuilds the roster from signaling presence entries, copying each
 * username and busy flag into a PresenceUser. The old roster is replaced rather than merged, so an
 * empty list empties it.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.verifiedcall.UsernameSignaling.PresenceEntry
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.PresenceUser
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Snapshot

internal class PresenceUpdate(
    private val users: List<PresenceEntry>,
) : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        return snapshot.copy(
            roster = users.map { presenceEntry ->
                PresenceUser(
                    username = presenceEntry.username,
                    busy = presenceEntry.busy,
                )
            },
        )
    }
}
