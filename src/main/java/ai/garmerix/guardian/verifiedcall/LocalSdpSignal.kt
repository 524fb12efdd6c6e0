/*
 * Sends a local session description to the peer as a JSON signal holding its type and text.
 */
package ai.garmerix.guardian.verifiedcall

import org.json.JSONObject
import org.webrtc.SessionDescription

internal class LocalSdpSignal(
    private val sdp: SessionDescription,
    private val service: VerifiedCallService,
) : () -> Unit {
    override fun invoke() {
        // Every type other than OFFER is labelled answer.
        val type = if (sdp.type == SessionDescription.Type.OFFER) "offer" else "answer"
        val json = JSONObject()
            .put("type", type)
            .put("sdp", sdp.description)
        service.sendSignal(json)
    }
}
