/*
 * Logs that signaling joined the room as callee, then moves the shared snapshot into the
 * connecting phase.
 */
package ai.garmerix.guardian.verifiedcall

import android.util.Log

internal object SignalingConnectedLog : () -> Unit {
    override fun invoke() {
        Log.i("VerifiedCall", "[VerifiedCall][WS] signaling connected — joined room as callee, waiting for the caller's offer")
        VerifiedCallRepository.update(ConnectingSnapshotUpdate)
    }
}
