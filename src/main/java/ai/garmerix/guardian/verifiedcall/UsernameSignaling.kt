package ai.garmerix.guardian.verifiedcall

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Connects to the signaling server over an OkHttp WebSocket and speaks its
 * JSON envelopes.
 *
 * Wire format conventions (both directions):
 *   register    { type, username, token?, pushToken? }
 *   registered  { type, username }
 *   call        { type, to }
 *   incoming-call { type, from }
 *   accept      { type }
 *   reject      { type }
 *   accepted    { type, self? }
 *   rejected    { type }
 *   bye         { type, reason }
 *   ringing     { type }
 *   offer/answer { type, sdp }
 *   ice         { type, candidate: { candidate, sdpMid, sdpMLineIndex } }
 *   presence    { type, users: [{ username, busy }] }
 *   message     { type, to|from, id, text, ts? }
 *   message-ack { type, id, to }
 *   error       { type, error, id?, to? }
 *
 * On the wire an ICE candidate is a nested `candidate` object; locally it is
 * the flat `{ type:"ice", candidate, sdpMid, sdpMLineIndex }` form.
 * [toWireFormat] / [fromWireFormat] translate between the two so callers only
 * see the flat form, and everything that reaches the server or the WebRTC
 * engine is a proper org.json JSONObject.
 *
 * This class is **not** responsible for any WebRTC concerns — it simply moves
 * SDP/ICE blobs between the server and [Listener.onSignal].
 */
class UsernameSignaling(
    private val listener: Listener,
) {
    /** Socket callbacks fire on OkHttp's worker thread. Callers must post to the
     *  main thread if they touch UI. */
    interface Listener {
        fun onRegistered(username: String)
        fun onRegisterFailed(reason: String)
        fun onPresence(users: List<PresenceEntry>)
        fun onIncomingCall(fromUsername: String)
        fun onRinging()
        fun onCallAccepted()
        fun onCallRejected()
        fun onCallEnded(reason: String)
        fun onCallFailed(reason: String)
        /** Raw offer/answer/ice from the server, in the local (flat) form. */
        fun onSignal(json: JSONObject)

        // ── Messaging (defaults are no-ops) ─
        /** Server has acknowledged our outgoing message (`message-ack`). */
        fun onMessageDelivered(id: String, toUsername: String) {}
        /** Server rejected one of our outgoing messages (`error` carrying an `id`).
         *  [toUsername] echoes the server's `to` field when present, so the caller
         *  can drop the optimistic bubble from the right per-chat scope without
         *  having to scan every chat to find it; null when the server didn't
         *  echo it. */
        fun onMessageFailed(id: String, toUsername: String?, reason: String) {}
        /** A message addressed to US has arrived from [fromUsername]. */
        fun onMessageReceived(
            fromUsername: String, id: String, text: String, serverTimestampMs: Long,
        ) {}

        /** Transport failure (socket error / closed, or [connectAndRegister]
         *  couldn't even start). Distinct from [onRegisterFailed] — that's a
         *  server-level rejection of an already-open connection. */
        fun onTransportError(message: String)

        /** Server rejected our auth token (`no-token` / `invalid-token` /
         *  `token-expired`) — the signed-in session is dead, not just mis-typed, so
         *  this is "sign in again", not "pick another username". Defaults to
         *  [onRegisterFailed] so listeners that don't override it keep that
         *  behaviour. */
        fun onAuthInvalid(reason: String, code: String) = onRegisterFailed(reason)
    }

    data class PresenceEntry(val username: String, val busy: Boolean)

    private var client: OkHttpClient? = null
    private var webSocket: WebSocket? = null

    /** URL + credentials of the last [connectAndRegister], cached so a dropped
     *  connection can rebuild itself. */
    @Volatile var lastUrl: String? = null
        private set
    @Volatile var pendingUsername: String? = null
        private set
    @Volatile private var pendingToken: String? = null
    @Volatile private var reconnectAttempt = 0
    @Volatile private var stopped = false
    /** The socket most recently closed by [stop]; its late callbacks are ignored. */
    @Volatile private var retiredSocket: WebSocket? = null

    /** Latched once the server has explicitly rejected our credentials
     *  (`no-token` / `invalid-token` / `token-expired`). Retrying can't fix a
     *  rejected token, so an unexpected socket drop after that must not loop —
     *  and must not stomp the "sign in again" banner with a busier transport
     *  error. Reset by [connectAndRegister], so connecting again with fresh
     *  credentials works cleanly. */
    @Volatile private var permanentAuthFailure = false

    /** Push device token, when the host app has one. Forwarded on every
     *  `register` frame (including reconnects). */
    @Volatile private var pendingPushToken: String? = null
    /**
     * The handler is bound to the main looper. Scheduled reconnects and the doConnect they trigger
     * therefore run on the main thread, while socket callbacks run on OkHttp's threads.
     */
    private val reconnectHandler = Handler(Looper.getMainLooper())
    @Volatile private var reconnectRunnable: Runnable? = null

    /**
     * Connect to [url], identify as [username], and listen for call-flow
     * messages. Caches the credentials (including [pushToken]) so
     * [retryNowIfReconnecting] and the automatic reconnect loop can rebuild
     * this socket after a drop.
     *
     * On success, the listener receives [Listener.onRegistered]. Failures are
     * reported through the listener; this method doesn't throw, and after a
     * *transport* failure reconnects with jittered backoff until [stop] is
     * called. Auth rejections end the loop — retrying can't fix them.
     */
    fun connectAndRegister(
        url: String,
        username: String,
        token: String? = null,
        pushToken: String? = null,
    ) {
        // A fresh credential set cancels any reconnect loop and clears the
        // stop latch.
        stop()
        // stop() has just set the latch, so it must be cleared here. Otherwise the socket
        // callbacks would ignore the new connection's drops and the timer would never reconnect.
        stopped = false
        lastUrl = url
        pendingUsername = username
        pendingToken = token
        pendingPushToken = pushToken
        permanentAuthFailure = false   // fresh credentials — previous auth is moot
        reconnectAttempt = 0
        doConnect()
    }

    /** Open one connection with the cached credentials. Called by
     *  [connectAndRegister], by the reconnect loop, and by
     *  [retryNowIfReconnecting] when the network returns. */
    private fun doConnect() {
        val url = lastUrl
        val username = pendingUsername
        // This is only reachable before the first connectAndRegister. After it, both fields stay
        // set.
        if (url == null || username == null) {
            Log.w(TAG, "[VerifiedCall][Username] doConnect() with no cached url/username — nothing to reconnect to")
            return
        }
        // Close any previous instance before opening a fresh connection.
        runCatching { webSocket?.close(1000, "reconnecting") }
        webSocket = null
        runCatching { client?.dispatcher?.executorService?.shutdown() }
        client = null

        val c = try {
            // pingInterval keepalive so an idle WebSocket isn't silently
            // dropped along the way.
            OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .build()
        } catch (ex: Throwable) {
            // Never let a builder failure crash the host app.
            Log.w(TAG, "[VerifiedCall][Username] could not build OkHttpClient", ex)
            listener.onTransportError("Could not start the signaling connection: ${ex.message}")
            return
        }
        client = c

        val request = try {
            Request.Builder().url(url).build()
        } catch (ex: Throwable) {
            // IllegalArgumentException for a malformed URL — surface a clean
            // error instead of letting it propagate into UI code.
            Log.w(TAG, "[VerifiedCall][Username] invalid signaling URL \"$url\"", ex)
            listener.onTransportError("That signaling URL doesn't look right: ${ex.message}")
            return
        }

        Log.i(TAG, "[VerifiedCall][Username] connecting to $url as \"$username\"")
        webSocket = c.newWebSocket(request, socketListener)
    }

    /**
     * Schedule one reconnect attempt. Called from `onClosed` / `onFailure` when
     * the close wasn't intentional ([stop]) and wasn't a server-side auth
     * rejection ([permanentAuthFailure]). Currently-pending reconnects are
     * cancelled first so two parallel timers never race.
     */
    private fun scheduleReconnect() {
        // Any earlier timer is removed first, so only one pending runnable is ever tracked in
        // reconnectRunnable.
        cancelReconnect()
        // The counter is read before it is incremented, so the first drop after a fresh connect
        // uses shift 0.
        val attempt = reconnectAttempt
        reconnectAttempt += 1
        // Attempts after the fifth all use shift 5. For example, attempt 0 gives 1000 ms, attempt
        // 3 gives 8000 ms, and attempt 5 or later gives 32000 ms, which is capped to 30000 ms.
        val shift = attempt.coerceAtMost(MAX_BACKOFF_SHIFT)
        val baseDelay = (RECONNECT_BASE_DELAY_MS shl shift)
            .coerceAtMost(RECONNECT_MAX_DELAY_MS)
        // The jitter is added after the cap. A 30000 ms base can gain up to 9000 ms, so the
        // longest wait is just under 39 s. Attempt 0 waits between 1000 and 1300 ms.
        val jitter = (baseDelay * Random.nextDouble(0.0, RECONNECT_JITTER_FRACTION)).toLong()
        val delayMs = baseDelay + jitter
        Log.i(TAG, "[VerifiedCall][Username] signaling socket dropped unexpectedly — scheduling reconnect attempt=$reconnectAttempt in ${delayMs}ms")
        val runnable = Runnable {
            // The field is cleared before anything else. Once the timer has fired,
            // retryNowIfReconnecting no longer sees a pending pause, and it cannot start a second
            // doConnect.
            reconnectRunnable = null
            if (stopped || permanentAuthFailure) {
                // Re-check inside the run closure: the latch can flip between
                // schedule and fire.
                return@Runnable
            }
            Log.i(TAG, "[VerifiedCall][Username] reconnect attempt=${attempt + 1} firing")
            doConnect()
        }
        reconnectRunnable = runnable
        reconnectHandler.postDelayed(runnable, delayMs)
    }

    private fun cancelReconnect() {
        reconnectRunnable?.let { reconnectHandler.removeCallbacks(it) }
        reconnectRunnable = null
    }

    /**
     * Fires the next connect attempt right now instead of waiting out the
     * scheduled backoff delay. Called by the host app when the network becomes
     * reachable, so signaling recovers immediately. No-op if we're not
     * currently in a reconnect pause.
     */
    fun retryNowIfReconnecting() {
        // A null runnable means no backoff pause is pending. That covers a live socket, a stopped
        // client, and an auth failure.
        if (reconnectRunnable == null) return
        Log.i(TAG, "[VerifiedCall][Username] network became available — retrying immediately instead of waiting out the backoff")
        // reconnectAttempt is not reset here. If this early attempt also fails, the backoff
        // continues from where it left off.
        cancelReconnect()
        doConnect()
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Send register immediately on open.
            val username = pendingUsername ?: return
            Log.i(TAG, "[VerifiedCall][Username] socket open — registering \"$username\" (token present=${!pendingToken.isNullOrEmpty()}, pushToken present=${!pendingPushToken.isNullOrEmpty()})")
            rawSend(
                mapToJson(buildRegisterMessage(username, pendingToken, pendingPushToken)),
            )
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that are not a JSON object are logged and dropped. The socket stays open.
            val wire = try {
                JSONObject(text)
            } catch (ex: Throwable) {
                Log.w(TAG, "[VerifiedCall][Username] malformed message dropped: $text", ex)
                return
            }
            // optString yields "" for a missing type. Such frames fall through to the unknown-type
            // branch.
            val type = wire.optString("type")
            when (type) {
                "registered" -> {
                    // Fresh, proven-good connection — reset the reconnect back-off
                    // and drop any pending timer. The next drop starts from
                    // attempt=0 / 1s again.
                    reconnectAttempt = 0
                    cancelReconnect()
                    listener.onRegistered(wire.optString("username"))
                }
                "error" -> {
                    // A frame with no `error` field is treated as the code "unknown". That code
                    // falls to the generic onCallFailed message.
                    val errType = wire.optString("error", "unknown")
                    // Tag message-side errors with the message id (+ recipient
                    // when echoed) so the caller can resolve them to a specific
                    // optimistic bubble.
                    handleError(
                        errType,
                        messageId = if (wire.has("id")) wire.optString("id") else null,
                        messageTo = if (wire.has("to")) wire.optString("to") else null,
                    )
                }
                "presence" -> listener.onPresence(parsePresence(wire))
                "incoming-call" -> listener.onIncomingCall(wire.optString("from"))
                "ringing" -> listener.onRinging()
                "accepted" -> {
                    // With `self` set this is our own accept echoed back (we are
                    // the callee) and is ignored; otherwise the other side
                    // accepted our call.
                    if (wire.optBoolean("self", false)) {
                        Log.i(TAG, "[VerifiedCall][Username] ignoring self-acknowledged accept (we are the callee)")
                        return
                    }
                    listener.onCallAccepted()
                }
                "rejected" -> listener.onCallRejected()
                "bye" -> {
                    val rawReason = wire.optString("reason")
                    Log.i(TAG, "[VerifiedCall][Username] call ended, raw reason=\"$rawReason\"")
                    // Unrecognised reasons, including an empty one from a `bye` without a reason,
                    // become "Call ended."
                    listener.onCallEnded(friendlyCallEndedReason(rawReason))
                }
                "offer", "answer", "ice" -> listener.onSignal(fromWireFormat(wire))
                "message" -> listener.onMessageReceived(
                    fromUsername = wire.optString("from"),
                    id = wire.optString("id"),
                    text = wire.optString("text"),
                    serverTimestampMs = wire.optLong("ts"),
                )
                "message-ack" -> listener.onMessageDelivered(
                    id = wire.optString("id"),
                    toUsername = wire.optString("to"),
                )
                else ->
                    // Unknown message types are logged and dropped rather than
                    // crashing the host app.
                    Log.w(TAG, "[VerifiedCall][Username] unknown message type=\"$type\" dropped")
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Ignore failures after we've been stop()'d; that close() can
            // manifest as a stray onFailure.
            if (stopped || webSocket === retiredSocket) return
            Log.w(TAG, "[VerifiedCall][Username] socket failure", t)
            // An auth rejection already produced onAuthInvalid — this is just the
            // resulting connection error, not a new transport problem. Don't
            // stomp the auth banner, don't reconnect.
            if (permanentAuthFailure) {
                Log.i(TAG, "[VerifiedCall][Username] socket failure after a permanent auth failure — not reconnecting")
                return
            }
            // A transport error is reported on every failed attempt, so a long outage produces one
            // callback per retry.
            listener.onTransportError("Could not reach the signaling server: ${t.message}")
            scheduleReconnect()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answer the server's close frame so the close handshake completes and onClosed fires.
            runCatching { webSocket.close(1000, null) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (stopped || webSocket === retiredSocket) return
            Log.i(TAG, "[VerifiedCall][Username] socket closed code=$code reason=$reason")
            // After an auth rejection reconnecting would only hit the rejection
            // again.
            if (permanentAuthFailure) {
                Log.i(TAG, "[VerifiedCall][Username] socket closed after a permanent auth failure — not reconnecting")
                return
            }
            // The server (or the network) hung up without us asking — treat it
            // as recoverable and reconnect with backoff. A *user* hang-up goes
            // through [stop] instead, which sets `stopped` and skips this branch.
            listener.onTransportError("The signaling connection closed.")
            scheduleReconnect()
        }
    }

    /**
     * The same code can mean different things depending on whether an id is present.
     * "bad-username" and "not-registered" go to onMessageFailed with an id and to the registration
     * or call callbacks without one.
     */
    private fun handleError(code: String, messageId: String? = null, messageTo: String? = null) {
        // Message-send failures carry an `id` — route them to onMessageFailed so
        // the caller can drop the matching optimistic bubble. All other errors
        // are registration, auth or call-path failures.
        if (messageId != null) {
            val reason = when (code) {
                "recipient-unavailable" -> "That user is offline or unreachable right now."
                "cannot-message-self" -> "You can't message yourself."
                "not-registered" -> "Not connected yet — try again in a moment."
                "bad-username"  -> "That name isn't valid."
                "bad-message"   -> "That message couldn't be sent."
                "message-too-long" -> "That message is too long."
                else -> "Message failed: $code"
            }
            listener.onMessageFailed(messageId, messageTo, reason)
            return
        }
        when (code) {
            "otp-required" -> listener.onRegisterFailed("This server requires verification to register.")
            "username-taken" -> listener.onRegisterFailed("That username belongs to a different account. Please choose another one.")
            "username-in-call" -> listener.onRegisterFailed("That username is already on a call on another device.")
            "no-token" -> {
                // The latch is set before the reconnect is cancelled and the listener is called.
                // An onFailure or onClosed racing in on the socket thread then already sees it and
                // neither reconnects nor reports a transport error.
                permanentAuthFailure = true
                cancelReconnect()
                listener.onAuthInvalid("You're signed out. Please sign in again to use Verified Call.", code)
            }
            "invalid-token" -> {
                permanentAuthFailure = true
                cancelReconnect()
                listener.onAuthInvalid("Your session is no longer valid. Please sign in again.", code)
            }
            "token-expired" -> {
                permanentAuthFailure = true
                cancelReconnect()
                listener.onAuthInvalid("Your session has expired. Please sign in again.", code)
            }
            "bad-username" -> listener.onRegisterFailed("That username isn't allowed — use 3-20 lowercase letters, digits, or . _ -")
            "not-registered" -> listener.onCallFailed("Not connected yet — try again in a moment.")
            "callee-unavailable" -> listener.onCallFailed("That user is offline or unreachable right now.")
            "caller-busy" -> listener.onCallFailed("You're already on a call.")
            "cannot-call-self" -> listener.onCallFailed("You can't call yourself.")
            else -> listener.onCallFailed("Signaling error: $code")
        }
    }

    /**
     * Translates the server's `bye` reason codes to user-facing text.
     */
    private fun friendlyCallEndedReason(rawReason: String): String = when (rawReason) {
        "peer-disconnected" -> "Call dropped — connection lost."
        "stale-peer" -> "Call dropped — connection lost."
        "ring-timeout" -> "No answer."
        "bye" -> "The other person hung up."
        else -> "Call ended."
    }

    private fun parsePresence(wire: JSONObject): List<PresenceEntry> {
        // A missing `users` array yields an empty list. Entries that aren't objects are skipped,
        // and a missing username or busy field becomes "" or false.
        val arr = wire.optJSONArray("users") ?: return emptyList()
        val out = ArrayList<PresenceEntry>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val username = obj.optString("username")
            val busy = obj.optBoolean("busy")
            out.add(PresenceEntry(username, busy))
        }
        return out
    }

    // ── Outbound helpers ────────────────────────

    fun call(toUsername: String) {
        rawSend(JSONObject().put("type", "call").put("to", toUsername))
    }

    fun acceptIncoming() {
        rawSend(JSONObject().put("type", "accept"))
    }

    fun rejectIncoming() {
        rawSend(JSONObject().put("type", "reject"))
    }

    fun hangupCall() {
        rawSend(JSONObject().put("type", "bye"))
    }

    /**
     * Sends an SDP/ICE envelope. Input is the local
     * `{type, sdp}` / `{type:"ice", candidate, sdpMid, sdpMLineIndex}` form,
     * translated to the wire shape via [toWireFormat] before going on the socket.
     */
    fun send(json: JSONObject) {
        rawSend(toWireFormat(json))
    }

    fun sendMessage(toUsername: String, id: String, text: String) {
        rawSend(mapToJson(buildMessageWireMap(toUsername, id, text)))
    }

    private fun rawSend(wire: JSONObject) {
        // Outbound frames are dropped, not queued, while there is no socket, including during a
        // reconnect pause.
        val ws = webSocket ?: run {
            Log.w(TAG, "[VerifiedCall][Username] send() with no active connection — dropped: ${wire.optString("type")}")
            return
        }
        // runCatching keeps a throwing send from reaching the caller. The frame is only logged.
        runCatching { ws.send(wire.toString()) }
            .onFailure { Log.w(TAG, "[VerifiedCall][Username] send failed", it) }
    }

    fun stop() {
        Log.i(TAG, "[VerifiedCall][Username] stop() — tearing down signaling")
        // The latch is set before the socket is closed. The resulting onClosed or stray onFailure
        // then returns early instead of scheduling a reconnect.
        stopped = true
        cancelReconnect()
        retiredSocket = webSocket
        runCatching { webSocket?.close(1000, "done") }
        webSocket = null
        runCatching { client?.dispatcher?.executorService?.shutdown() }
        client = null
    }

    companion object {
        private const val TAG = "VerifiedCall"

        /** Backoff cap + jitter shared by every reconnect attempt. Attempt 1 fires
         *  after ~1s, attempt 2 after ~2s, and so on up to a 30s ceiling. A random
         *  jitter of up to 30% is added on top so clients that dropped at the
         *  same instant don't all reconnect at once. */
        private const val RECONNECT_BASE_DELAY_MS = 1000L
        private const val RECONNECT_MAX_DELAY_MS = 30000L
        private const val RECONNECT_JITTER_FRACTION = 0.30
        // Upper bound on the exponent so we don't shift a Long past its sign bit.
        // (1000L shl 5) == 32000 → 32s, capped to 30s.
        private const val MAX_BACKOFF_SHIFT = 5

        // ── Wire-format translation (pure; called by send/onMessage above) ─────

        /**
         * Translate a local signaling envelope to the wire shape. Nested maps
         * are turned into real JSONObjects by [mapToJson] so the frame
         * serialises to proper JSON text.
         */
        internal fun toWireFormat(local: JSONObject): JSONObject {
            // This is a round trip through a map. Only type, sdp, sdpMid, sdpMLineIndex and
            // candidate survive.
            val map = jsonToMap(local)
            return mapToJson(toWireMap(map))
        }

        /**
         * Translate a wire frame to the local shape. An `ice` frame's nested
         * `candidate` object is flattened to
         * `{type:"ice", sdpMid, sdpMLineIndex, candidate}`.
         */
        internal fun fromWireFormat(wire: JSONObject): JSONObject {
            val map = jsonToMap(wire)
            return mapToJson(fromWireMap(map))
        }

        private fun jsonToMap(json: JSONObject): Map<String, Any?> {
            val out = mutableMapOf<String, Any?>()
            out["type"] = json.optString("type")
            if (json.has("sdp")) out["sdp"] = json.optString("sdp")
            if (json.has("sdpMid")) out["sdpMid"] = json.optString("sdpMid")
            // optInt returns 0 when the index is missing or not numeric.
            if (json.has("sdpMLineIndex")) out["sdpMLineIndex"] = json.optInt("sdpMLineIndex")
            // candidate may be a nested object or a bare string; handle both.
            val rawCandidate = json.opt("candidate")
            when (rawCandidate) {
                is JSONObject -> out["candidate"] = mapOf(
                    "candidate" to rawCandidate.optString("candidate"),
                    "sdpMid" to rawCandidate.optString("sdpMid"),
                    "sdpMLineIndex" to rawCandidate.optInt("sdpMLineIndex"),
                )
                else -> if (json.has("candidate")) out["candidate"] = json.optString("candidate")
            }
            return out
        }

        private fun mapToJson(map: Map<String, Any?>): JSONObject {
            val obj = JSONObject()
            for ((k, v) in map) {
                if (v is Map<*, *>) {
                    val nested = JSONObject()
                    // Only one level of nesting is converted. That is the depth the ice candidate
                    // needs.
                    for ((k2, v2) in v) nested.put(k2.toString(), v2)
                    obj.put(k, nested)
                } else {
                    obj.put(k, v)
                }
            }
            return obj
        }

        /** Local `{type, sdp}` or flat `{type:"ice", candidate, sdpMid, sdpMLineIndex}` → wire form. */
        internal fun toWireMap(local: Map<String, Any?>): Map<String, Any?> {
            // A missing type becomes "". That is not "ice", so such a frame is sent as a bare
            // `{type:""}`.
            val type = local["type"] as? String ?: ""
            return if (type == "ice") {
                // Missing candidate fields are sent as "" and 0 instead of being omitted. The wire
                // ice object therefore always has all three keys.
                val cand = local["candidate"] as? String ?: ""
                val sdpMid = local["sdpMid"] as? String ?: ""
                val sdpMLineIndex = (local["sdpMLineIndex"] as? Int) ?: 0
                mapOf(
                    "type" to "ice",
                    "candidate" to mapOf(
                        "candidate" to cand,
                        "sdpMid" to sdpMid,
                        "sdpMLineIndex" to sdpMLineIndex,
                    ),
                )
            } else {
                // Non-ice envelopes keep only type and sdp. Any other key on the local object is
                // not sent.
                buildMap<String, Any?> {
                    put("type", type)
                    if (local.containsKey("sdp")) put("sdp", local["sdp"])
                }
            }
        }

        /** Wire form → local `{type:"ice", sdpMid, sdpMLineIndex, candidate}`. */
        internal fun fromWireMap(wire: Map<String, Any?>): Map<String, Any?> {
            val type = wire["type"] as? String ?: ""
            if (type != "ice") {
                return buildMap<String, Any?> {
                    put("type", type)
                    if (wire.containsKey("sdp")) put("sdp", wire["sdp"])
                }
            }
            // Ice frames carry a nested `candidate` object — unwrap and flatten.
            val nested = (wire["candidate"] as? Map<*, *>) ?: emptyMap<Any?, Any?>()
            val sdpMid = (nested["sdpMid"] as? String) ?: ""
            // This cast holds because jsonToMap stores the index via optInt, which always yields
            // an Int.
            val sdpMLineIndex = (nested["sdpMLineIndex"] as? Int) ?: 0
            val candidate = (nested["candidate"] as? String) ?: ""
            return mapOf(
                "type" to "ice",
                "sdpMid" to sdpMid,
                "sdpMLineIndex" to sdpMLineIndex,
                "candidate" to candidate,
            )
        }

        // ── Message wire builder ───────────────────────────────────────────────

        /** Builds the `register` wire frame for [username] (+ [token] and
         *  [pushToken] when present and non-empty). Pure — no socket or Android
         *  dependencies. */
        internal fun buildRegisterMessage(
            username: String,
            token: String?,
            pushToken: String? = null,
        ): Map<String, Any> = buildMap {
            put("type", "register")
            put("username", username)
            // An empty token is omitted exactly like null, so the server sees no `token` key in
            // both cases.
            if (!token.isNullOrEmpty()) put("token", token)
            if (!pushToken.isNullOrEmpty()) put("pushToken", pushToken)
        }

        /** Builds the `message` wire frame: {type, to, id, text}. The server
         *  echoes [id] back via `message-ack`. */
        internal fun buildMessageWireMap(to: String, id: String, text: String): Map<String, Any> =
            mapOf(
                "type" to "message",
                "to" to to,
                "id" to id,
                "text" to text,
            )
    }
}
