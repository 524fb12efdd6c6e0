/*
 * Serializes a local ICE candidate into a JSON signal message and hands it to the service for
 * sending.
 */
package ai.garmerix.guardian.verifiedcall

import org.json.JSONObject
import org.webrtc.IceCandidate

internal class IceCandidateSignal(
    private val service: VerifiedCallService,
    private val candidate: IceCandidate,
) : () -> Unit {
    override fun invoke() {
        // The candidate's sdp text goes under the key candidate.
        val json = JSONObject()
            .put("type", "ice")
            .put("sdpMid", candidate.sdpMid)
            .put("sdpMLineIndex", candidate.sdpMLineIndex)
            .put("candidate", candidate.sdp)
        service.sendSignal(json)
    }
}
