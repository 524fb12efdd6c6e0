package ai.garmerix.guardian.verifiedcall

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * WebSocket [SignalingTransport] to a room-based signaling server.
 *
 * All callbacks fire on OkHttp's reader thread.
 *
 * ## Wire protocol
 *
 * - Every WebSocket message is a flat JSON object with a top-level `"type"` discriminator.
 * - Client→server: `{"type":"join","room":"<code>","role":"callee"}`,
 *   `{"type":"offer"|"answer","room":"<code>","sdp":"…"}`,
 *   `{"type":"ice","room":"<code>","candidate":{"candidate":"…","sdpMid":"…","sdpMLineIndex":<int>}}`,
 *   `{"type":"bye","room":"<code>"}`.
 * - Server→client: `joined`, `peers` (with `count`), `offer`/`answer`/`ice` in the same shape,
 *   `bye`, and `{"type":"error","error":"<code>"}` with `room-full`/`not-in-room`/`no-room`/`bad-json`.
 * - Outbound [CallSignal] JSON and inbound frames are translated by the pure
 *   [toWireFormat]/[fromWireFormat] helpers; an inbound `ice` frame's nested candidate is flattened
 *   to top-level `sdpMid`/`sdpMLineIndex`/`candidate` fields.
 */
internal class WsSignaling(private val listener: SignalingTransport.Listener) : SignalingTransport {

    private var client: OkHttpClient? = null
    private var webSocket: WebSocket? = null
    private var room: String = ""

    /** True once the server acked our `join`. */
    @Volatile private var joinAcked = false

    /** Set by stop(); silences the failure/close callbacks that follow it. */
    @Volatile private var stopped = false

    /** Open [url] and join [roomCode] as the callee. Async; outcome arrives on the [Listener]. */
    fun connect(url: String, roomCode: String) {
        // Both flags are reset so a connect() after stop() reports callbacks again and doesn't
        // inherit a previous join ack.
        stopped = false
        joinAcked = false
        // Kept for onOpen's join, outbound frames and the bye, all of which read it later.
        this.room = roomCode
        val httpClient = try {
            OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .build()
        } catch (t: Throwable) {
            // Defensive; the failure is reported to the listener.
            Log.w(TAG, "[VerifiedCall][WS] could not build OkHttpClient", t)
            listener.onError("Could not start the signaling connection: ${t.message}")
            return
        }
        client = httpClient

        val request = try {
            Request.Builder().url(url).build()
        } catch (t: Throwable) {
            Log.w(TAG, "[VerifiedCall][WS] invalid signaling URL \"$url\"", t)
            listener.onError("That signaling URL doesn't look right: ${t.message}")
            return
        }

        Log.i(TAG, "[VerifiedCall][WS] connecting to $url room=$roomCode role=callee")
        // Returns immediately; onOpen then sends the join, and `joined` leads to onConnected.
        webSocket = httpClient.newWebSocket(request, socketListener)
    }

    override fun send(json: JSONObject) {
        rawSend(toWireFormat(json, room))
    }

    private fun rawSend(wire: JSONObject) {
        val ws = webSocket
        if (ws == null) {
            Log.w(TAG, "[VerifiedCall][WS] send() with no active connection — dropped: ${wire.optString("type")}")
            return
        }
        // runCatching keeps a send exception from escaping into callers such as onOpen on OkHttp's
        // reader thread.
        runCatching { ws.send(wire.toString()) }
            .onFailure { t -> Log.w(TAG, "[VerifiedCall][WS] send failed", t) }
    }

    override fun stop() {
        Log.i(TAG, "[VerifiedCall][WS] stop() — tearing down signaling")
        // Set before close() so that the onClosed/onFailure callbacks this teardown triggers see
        // it and stay silent.
        stopped = true
        // Courtesy "bye" to the room's other peer, only if we actually joined. Fire-and-forget.
        runCatching {
            // The bye is sent before the socket is closed and nulled below, because rawSend drops
            // anything once webSocket is null. It is only sent after a `joined` ack, so a peer
            // never gets a bye for a room we never entered.
            if (joinAcked) rawSend(JSONObject().put("type", "bye").put("room", room))
        }
        // 1000 is the WebSocket normal-closure code. Wrapped in runCatching so teardown continues
        // even if close throws.
        runCatching { webSocket?.close(NORMAL_CLOSE, "done") }
        webSocket = null
        // Release the client's dispatcher threads.
        runCatching { client?.dispatcher?.executorService?.shutdown() }
        client = null
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.i(TAG, "[VerifiedCall][WS] socket open — joining room=$room as callee")
            // onOpen can run before connect() has stored newWebSocket's result.
            this@WsSignaling.webSocket = webSocket
            // Top-level `type` discriminator — see kdoc.
            rawSend(JSONObject().put("type", "join").put("room", room).put("role", "callee"))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val json = try {
                JSONObject(text)
            } catch (t: Throwable) {
                // Dropped, never thrown into OkHttp's reader — one bad frame must not kill the call.
                Log.w(TAG, "[VerifiedCall][WS] malformed message dropped: $text", t)
                return
            }
            val wireType = json.optString("type")
            when (wireType) {
                "joined" -> {
                    // A repeated `joined` is ignored, so onConnected fires at most once per
                    // connect().
                    if (!joinAcked) {
                        // The room now exists — signaling can start.
                        joinAcked = true
                        Log.i(TAG, "[VerifiedCall][WS] joined room=$room")
                        listener.onConnected()
                    }
                }
                "peers" -> {
                    Log.i(TAG, "[VerifiedCall][WS] room=$room peers=${json.optInt("count")}")
                }
                "error" -> {
                    val code = json.optString("error", "unknown")
                    Log.w(TAG, "[VerifiedCall][WS] server error: $code")
                    // A server error is reported but doesn't close the socket; the listener
                    // decides whether to stop.
                    listener.onError(errorMessageFor(code))
                }
                "bye" -> {
                    // The other peer left.
                    if (!stopped) listener.onDisconnected("The other party ended the call.")
                }
                "ice", "offer", "answer" -> {
                    // Handshake frames go to the listener translated back from the wire shape.
                    listener.onMessage(fromWireFormat(json))
                }
                else -> {
                    // Unrecognized frames are dropped (and logged) rather than forwarded.
                    Log.w(TAG, "[VerifiedCall][WS] unknown message type=\"$wireType\" dropped")
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Failures after stop() are expected from the close itself.
            if (stopped) return // our own stop() race; not an error
            Log.w(TAG, "[VerifiedCall][WS] socket failure", t)
            listener.onError("Could not reach the signaling server: ${t.message}")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answer the server's close frame so the close handshake completes and onClosed fires.
            runCatching { webSocket.close(NORMAL_CLOSE, null) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (stopped) return
            Log.i(TAG, "[VerifiedCall][WS] socket closed code=$code reason=$reason")
            listener.onDisconnected("The signaling connection closed.")
        }
    }

    companion object {
        private const val TAG = "VerifiedCall"
        private const val NORMAL_CLOSE = 1000

        /** Translates outbound [CallSignal] JSON into the server's wire shape for [room]. */
        internal fun toWireFormat(local: JSONObject, room: String): JSONObject =
            mapToJson(toWireMap(jsonToMap(local), room))

        /** Inverse of [toWireFormat] for inbound frames. */
        internal fun fromWireFormat(wire: JSONObject): JSONObject =
            mapToJson(fromWireMap(jsonToMap(wire)))

        private fun errorMessageFor(code: String): String = when (code) {
            "room-full" -> "That room already has two people in it."
            "not-in-room" -> "Lost the signaling room — try joining again."
            "no-room" -> "No room code was given."
            "bad-json" -> "Signaling protocol error."
            else -> "Signaling error: $code"
        }

        /** Copies the known signaling fields (including a nested candidate object) into a map. */
        private fun jsonToMap(json: JSONObject): MutableMap<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            map["type"] = json.optString("type")
            if (json.has("room")) map["room"] = json.optString("room")
            if (json.has("sdp")) map["sdp"] = json.optString("sdp")
            if (json.has("sdpMid")) map["sdpMid"] = json.optString("sdpMid")
            // Guarded by has(), because optInt alone would turn an absent index into 0.
            if (json.has("sdpMLineIndex")) map["sdpMLineIndex"] = json.optInt("sdpMLineIndex")
            val cand = json.opt("candidate")
            when (cand) {
                is JSONObject -> map["candidate"] = mapOf(
                    "candidate" to cand.optString("candidate"),
                    "sdpMid" to cand.optString("sdpMid"),
                    "sdpMLineIndex" to cand.optInt("sdpMLineIndex"),
                )
                // JSONObject.opt returns null for an absent key, so no candidate entry is written.
                null -> {} // absent
                else -> if (json.has("candidate")) map["candidate"] = json.optString("candidate")
            }
            return map
        }

        private fun mapToJson(map: Map<String, Any?>): JSONObject {
            val json = JSONObject()
            for ((key, value) in map) {
                if (value is Map<*, *>) {
                    val nested = JSONObject()
                    // Nested values are copied as-is. For example,
                    // {"candidate":"c","sdpMid":"0","sdpMLineIndex":0} becomes the wire
                    // `candidate` object.
                    for ((k, v) in value) nested.put(k.toString(), v)
                    json.put(key, nested)
                } else {
                    json.put(key, value)
                }
            }
            return json
        }

        /** Pure outbound translation — see [toWireFormat]. */
        internal fun toWireMap(local: Map<String, Any?>, room: String): Map<String, Any?> {
            // A missing type reads as "" and takes the non-ice branch, giving
            // {"type":"","room":room}.
            val type = local["type"] as? String ?: ""
            return when (type) {
                "ice" -> mapOf(
                    "type" to "ice",
                    "room" to room,
                    "candidate" to mapOf(
                        "candidate" to (local["candidate"] as? String ?: ""),
                        "sdpMid" to (local["sdpMid"] as? String ?: ""),
                        "sdpMLineIndex" to (local["sdpMLineIndex"] as? Int ?: 0),
                    ),
                )
                else -> mutableMapOf<String, Any?>("type" to type, "room" to room).apply {
                    // Non-ice frames carry only type, room and sdp; any other keys are dropped.
                    // The room always comes from the parameter, never from the local JSON.
                    if (local.containsKey("sdp")) this["sdp"] = local["sdp"]
                }
            }
        }

        /**
         * Pure inbound translation — see [fromWireFormat]. An `ice` frame's nested candidate is
         * flattened to top-level fields (dropping `room`); every other frame passes through unchanged.
         */
        internal fun fromWireMap(wire: Map<String, Any?>): Map<String, Any?> {
            return when (wire["type"] as? String ?: "") {
                "ice" -> {
                    // A candidate that arrived as a plain string is not a Map, so it becomes empty
                    // and the frame flattens to candidate "", sdpMid "", sdpMLineIndex 0.
                    val inner = wire["candidate"] as? Map<String, Any?> ?: emptyMap()
                    mapOf(
                        "type" to "ice",
                        "sdpMid" to (inner["sdpMid"] as? String ?: ""),
                        "sdpMLineIndex" to (inner["sdpMLineIndex"] as? Int ?: 0),
                        "candidate" to (inner["candidate"] as? String ?: ""),
                    )
                }
                else -> wire
            }
        }
    }
}
