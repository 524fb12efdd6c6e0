package ai.garmerix.guardian.verifiedcall

import org.json.JSONException
import org.json.JSONObject

/**
 * Transport-agnostic signalling seam: call-control messages flow through this one
 * interface as [JSONObject]s, so the underlying transport can be swapped.
 */
interface SignalingTransport {
    /**
     * Send one call-control message to the peer.
     *
     * @throws JSONException if the payload cannot be serialised and the
     * implementation chooses to propagate it.
     */
    @Throws(JSONException::class)
    fun send(json: JSONObject)

    /** Tear the transport down. */
    fun stop()

    /** Callbacks a transport raises as the connection evolves. */
    interface Listener {
        /** The peer is connected and messages can now flow. */
        fun onConnected()

        /** One decoded call-control message arrived from the peer. */
        fun onMessage(json: JSONObject)

        /** The peer dropped (link lost, app killed, network change). */
        fun onDisconnected(reason: String)

        /** Something went wrong that the user should hear about. */
        fun onError(message: String)
    }
}
