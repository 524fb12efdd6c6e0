/*
 * Marks a call snapshot as connected and clears its status message.
 */
package ai.garmerix.guardian.verifiedcall

import android.os.SystemClock

internal object ConnectedSnapshotUpdate : (VerifiedCallRepository.Snapshot) -> VerifiedCallRepository.Snapshot {
    /**
     * A repeated connected event keeps the first recorded connection time.
     */
    override fun invoke(it: VerifiedCallRepository.Snapshot) = it.copy(
        phase = VerifiedCallRepository.CallPhase.CONNECTED,
        statusMessage = null,
        connectedAtElapsedRealtimeMs = it.connectedAtElapsedRealtimeMs
            ?: SystemClock.elapsedRealtime(),
    )
}
