/*
 * Snapshot transform that sets speakerOn to newSpeakerOn only when applied is true. With
 * applied=false, the snapshot's existing speakerOn is kept unchanged.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Snapshot

internal class SpeakerToggleUpdate(
    private val applied: Boolean,
    private val newSpeakerOn: Boolean,
) : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        return snapshot.copy(
            speakerOn = if (applied) newSpeakerOn else snapshot.speakerOn,
        )
    }
}
