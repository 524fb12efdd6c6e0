/*
 * Sets a snapshot to the connecting phase, with a status saying signaling is up and the caller is
 * awaited.
 */
package ai.garmerix.guardian.verifiedcall

internal object ConnectingSnapshotUpdate : (VerifiedCallRepository.Snapshot) -> VerifiedCallRepository.Snapshot {
    override fun invoke(it: VerifiedCallRepository.Snapshot) = it.copy(
        phase = VerifiedCallRepository.CallPhase.CONNECTING,
        statusMessage = "Connected to the signaling server — waiting for the caller…",
    )
}
