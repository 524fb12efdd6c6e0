/*
 * Sets an interrupted status message on a snapshot, leaving its phase and other fields unchanged.
 */
package ai.garmerix.guardian.verifiedcall

internal object DisconnectedSnapshotUpdate : (VerifiedCallRepository.Snapshot) -> VerifiedCallRepository.Snapshot {
    override fun invoke(it: VerifiedCallRepository.Snapshot) = it.copy(statusMessage = "Connection interrupted…")
}
