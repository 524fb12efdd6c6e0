/*
 * Reacts to one peer connection state change: connected and disconnected update the shared call
 * snapshot, failure ends the service session, and other states are only logged.
 */
package ai.garmerix.guardian.verifiedcall

import android.util.Log
import org.webrtc.PeerConnection

internal class ConnectionStateChanged(
    private val state: PeerConnection.PeerConnectionState,
    private val service: VerifiedCallService,
) : () -> Unit {
    override fun invoke() {
        Log.i("VerifiedCall", "[VerifiedCall] peer connection state -> $state")
        when (state) {
            PeerConnection.PeerConnectionState.CONNECTED -> {
                VerifiedCallRepository.update(ConnectedSnapshotUpdate)
                service.updateNotification("Garmerix Verified Call connected — listening for scam patterns.")
            }
            PeerConnection.PeerConnectionState.FAILED ->
                service.endSession("The call could not connect on this network.")
            // Disconnected keeps the current phase and only sets an interrupted message, so the
            // recorded connection time is not lost.
            PeerConnection.PeerConnectionState.DISCONNECTED ->
                VerifiedCallRepository.update(DisconnectedSnapshotUpdate)
            else -> Unit
        }
    }
}
