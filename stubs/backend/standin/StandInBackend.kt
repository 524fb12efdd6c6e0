/*
 * Stand-in backend: a small working replacement, on this machine, for the app's servers that can't
 * be had here (sign-in, username signaling, room signaling). Built on OkHttp's MockWebServer, which
 * speaks HTTP and WebSocket. It is not the real service: the sign-in OTP it "mails" is read from
 * the stand-in itself (mailbox()), and the app token it issues is an HS256 JWT signed with a key
 * made at start. SOS alerts and nominee invites land in the same mailbox. Run in-process by the tests and by the start command, or as its own main.
 */
package standin

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StandInBackend(
    /** Lifetime of an issued app token. */
    private val tokenLifetimeMs: Long = 7L * 24 * 60 * 60 * 1000,
    /** How long a call may ring before the server ends it. */
    private val ringTimeoutMs: Long = 30_000,
) {
    private val server = MockWebServer()
    private val random = SecureRandom()
    private val key = ByteArray(32).also { random.nextBytes(it) }
    private val timer = Timer("standin-ring", true)

    private class Account(val userId: String, val email: String, var callUsername: String?)

    private val accounts = ConcurrentHashMap<String, Account>() // by email
    private val sessions = ConcurrentHashMap<String, Account>() // by session cookie
    private val pendingOtp = ConcurrentHashMap<String, String>() // email -> otp
    private val mailbox = ConcurrentHashMap<String, MutableList<String>>() // address -> mails

    private class Alert(val id: String, val from: Account, val nomineeEmail: String, var retractedAt: Long? = null)
    private class Invite(val nomineeId: String, val email: String, val secret: String, var acceptedAt: Long? = null)

    private val alerts = ConcurrentHashMap<String, Alert>()
    private val invites = ConcurrentHashMap<String, Invite>() // by nomineeId
    /** Telemetry events as received, oldest first. */
    val telemetry: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    val signaling = UsernameHub()
    val rooms = RoomHub()

    fun start(port: Int = 0): StandInBackend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(port)
        return this
    }

    fun shutdown() {
        timer.cancel()
        server.shutdown()
    }

    /** http://127.0.0.1:PORT — the sign-in base URL setting points here. */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    /** ws://127.0.0.1:PORT/signal — the signaling URL override points here. */
    val signalingUrl: String get() = "ws://127.0.0.1:${server.port}/signal"

    /** ws://127.0.0.1:PORT/room — the room signaling URL handed to a JOIN_WS intent. */
    val roomUrl: String get() = "ws://127.0.0.1:${server.port}/room"

    /** The mails sent to [email] (sign-in codes, SOS alerts, invites), oldest first: its inbox. */
    fun mailbox(email: String): List<String> = mailbox[email.lowercase()]?.toList().orEmpty()

    private fun mail(address: String, text: String) {
        mailbox.getOrPut(address.lowercase()) { mutableListOf() }.add(text)
        println("[standin] mail to $address: $text")
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.path?.substringBefore('?') ?: ""
        if (path == "/signal") return MockResponse().withWebSocketUpgrade(signaling.newConnection())
        if (path == "/room") return MockResponse().withWebSocketUpgrade(rooms.newConnection())
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
        return when ("${request.method} $path") {
            "POST /api/auth/send-otp" -> sendOtp(body)
            "POST /api/auth/verify-otp" -> verifyOtp(body)
            "GET /api/auth/app-token" -> appToken(request)
            "POST /api/auth/call-username" -> callUsername(request, body)
            "GET /api/auth/directory" -> directory(request)
            "POST /api/sos/alert" -> sosAlert(request, body)
            "POST /api/sos/retraction" -> sosRetraction(request, body)
            "POST /api/sos/nominee-invite" -> nomineeInvite(request, body)
            "GET /api/sos/nominee-accept" -> nomineeAccept(request)
            "GET /api/sos/nominee-status" -> nomineeStatus(request)
            "POST /api/telemetry" -> body?.let { telemetry += it; json(200, JSONObject().put("ok", true)) }
                ?: json(400, JSONObject().put("error", "bad-json"))
            else -> json(404, JSONObject().put("error", "not-found"))
        }
    }

    private fun sendOtp(body: JSONObject?): MockResponse {
        val email = body?.optString("email")?.trim()?.lowercase().orEmpty()
        if (!EMAIL.matches(email)) return json(400, JSONObject().put("error", "Please enter a valid email address."))
        val otp = (100000 + random.nextInt(900000)).toString()
        pendingOtp[email] = otp
        mail(email, "Your Garmerix sign-in code is $otp")
        return json(200, JSONObject().put("ok", true))
    }

    private fun verifyOtp(body: JSONObject?): MockResponse {
        val email = body?.optString("email")?.trim()?.lowercase().orEmpty()
        val otp = body?.optString("otp")?.trim().orEmpty()
        if (pendingOtp[email] == null || pendingOtp[email] != otp) {
            return json(401, JSONObject().put("error", "That code is not right or has expired."))
        }
        pendingOtp.remove(email)
        val account = accounts.getOrPut(email) { Account("u-" + hex(8), email, null) }
        val session = hex(24)
        sessions[session] = account
        return json(
            200,
            JSONObject()
                .put("user_id", account.userId)
                .put("email", account.email)
                .put("app_token", issueToken(account))
                .put("callUsername", account.callUsername ?: ""),
        ).addHeader("Set-Cookie", "$SESSION_COOKIE=$session; Path=/; HttpOnly")
    }

    private fun appToken(request: RecordedRequest): MockResponse {
        val account = sessionOf(request) ?: return json(401, JSONObject().put("error", "session-expired"))
        return json(200, JSONObject().put("app_token", issueToken(account)))
    }

    private fun sessionOf(request: RecordedRequest): Account? {
        val cookie = request.getHeader("Cookie") ?: return null
        val value = cookie.split(';').map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=') ?: return null
        return sessions[value]
    }

    /** The account behind a request: its session cookie, or its `Authorization: Bearer` app token. */
    private fun accountOf(request: RecordedRequest): Account? {
        sessionOf(request)?.let { return it }
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        return (verifyToken(bearer) as? TokenCheck.Valid)?.account
    }

    private fun unauthorized() = json(401, JSONObject().put("error", "not-signed-in"))

    private fun callUsername(request: RecordedRequest, body: JSONObject?): MockResponse {
        val account = sessionOf(request) ?: return unauthorized()
        val name = body?.optString("callUsername")?.trim().orEmpty()
        if (!USERNAME.matches(name)) return json(400, JSONObject().put("error", "bad-username"))
        if (accounts.values.any { it !== account && it.callUsername.equals(name, ignoreCase = true) }) {
            return json(409, JSONObject().put("error", "username-taken"))
        }
        account.callUsername = name
        return json(200, JSONObject().put("callUsername", name))
    }

    private fun directory(request: RecordedRequest): MockResponse {
        val account = sessionOf(request) ?: return unauthorized()
        val users = JSONArray()
        accounts.values.filter { it !== account && it.callUsername != null }
            .sortedBy { it.callUsername!!.lowercase() }
            .forEach { users.put(JSONObject().put("callUsername", it.callUsername)) }
        return json(200, JSONObject().put("users", users))
    }

    private fun sosAlert(request: RecordedRequest, body: JSONObject?): MockResponse {
        val account = accountOf(request) ?: return unauthorized()
        val to = body?.optString("nomineeEmail")?.trim().orEmpty()
        if (!EMAIL.matches(to)) return json(400, JSONObject().put("error", "bad-nominee-email"))
        val alert = Alert("a-" + hex(8), account, to)
        alerts[alert.id] = alert
        mail(to, "${body!!.optString("subject")}\n${body.optString("body")}")
        return json(200, JSONObject().put("alertId", alert.id))
    }

    private fun sosRetraction(request: RecordedRequest, body: JSONObject?): MockResponse {
        val account = accountOf(request) ?: return unauthorized()
        val alert = alerts[body?.optString("alertId").orEmpty()]?.takeIf { it.from === account }
            ?: return json(404, JSONObject().put("error", "no-such-alert"))
        alert.retractedAt = System.currentTimeMillis()
        mail(alert.nomineeEmail, "${body!!.optString("subject")}\n${body.optString("body")}")
        return json(200, JSONObject().put("alertId", alert.id))
    }

    private fun nomineeInvite(request: RecordedRequest, body: JSONObject?): MockResponse {
        accountOf(request) ?: return unauthorized()
        val nomineeId = body?.optString("nomineeId").orEmpty()
        val email = body?.optString("nomineeEmail")?.trim().orEmpty()
        if (nomineeId.isEmpty() || !EMAIL.matches(email)) return json(400, JSONObject().put("error", "bad-invite"))
        val invite = Invite(nomineeId, email, hex(12))
        invites[nomineeId] = invite
        mail(
            email,
            "${body!!.optString("protectedUserName")} asks you to be their trusted contact. " +
                "Accept: $baseUrl/api/sos/nominee-accept?nomineeId=$nomineeId&secret=${invite.secret}",
        )
        return json(200, JSONObject().put("ok", true))
    }

    /** The link in the invite mail: the nominee's acceptance. */
    private fun nomineeAccept(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(400, JSONObject().put("error", "bad-request"))
        val invite = invites[url.queryParameter("nomineeId").orEmpty()]
            ?.takeIf { it.secret == url.queryParameter("secret") }
            ?: return json(404, JSONObject().put("error", "no-such-invite"))
        if (invite.acceptedAt == null) invite.acceptedAt = System.currentTimeMillis()
        return json(200, JSONObject().put("accepted", true))
    }

    private fun nomineeStatus(request: RecordedRequest): MockResponse {
        accountOf(request) ?: return unauthorized()
        val invite = invites[request.requestUrl?.queryParameter("nomineeId").orEmpty()]
            ?: return json(404, JSONObject().put("error", "no-such-invite"))
        val out = JSONObject().put("accepted", invite.acceptedAt != null)
        invite.acceptedAt?.let { out.put("acceptedAtMillis", it) }
        return json(200, out)
    }

    // ── App token (HS256 JWT) ──────────────────────────────────────────────

    private fun issueToken(account: Account): String {
        val header = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val exp = (System.currentTimeMillis() + tokenLifetimeMs) / 1000
        val payload = b64(
            JSONObject().put("sub", account.userId).put("email", account.email).put("exp", exp)
                .toString().toByteArray(),
        )
        return "$header.$payload.${sign("$header.$payload")}"
    }

    private sealed class TokenCheck {
        class Valid(val account: Account) : TokenCheck()
        data class Invalid(val code: String) : TokenCheck()
    }

    private fun verifyToken(token: String): TokenCheck {
        val parts = token.split('.')
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return TokenCheck.Invalid("invalid-token")
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))) }.getOrNull()
            ?: return TokenCheck.Invalid("invalid-token")
        if (claims.optLong("exp") * 1000 <= System.currentTimeMillis()) return TokenCheck.Invalid("token-expired")
        val account = accounts.values.firstOrNull { it.userId == claims.optString("sub") }
            ?: return TokenCheck.Invalid("invalid-token")
        return TokenCheck.Valid(account)
    }

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return b64(mac.doFinal(data.toByteArray()))
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // ── Username signaling: register, presence, calls, relay, messages ─────

    inner class UsernameHub {
        private inner class Peer(val socket: WebSocket) {
            var username: String? = null
            var callWith: Peer? = null
            var ringing: TimerTask? = null
            var caller = false
            var connected = false
        }

        private val online = ConcurrentHashMap<String, Peer>() // lower-case username -> peer
        private val lock = Any()

        fun isOnline(username: String) = online.containsKey(username.lowercase())

        internal fun newConnection(): WebSocketListener = object : WebSocketListener() {
            lateinit var peer: Peer
            override fun onOpen(webSocket: WebSocket, response: Response) {
                peer = Peer(webSocket)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                synchronized(lock) { handle(peer, msg) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

            private fun gone() = synchronized(lock) {
                if (!::peer.isInitialized) return@synchronized
                endCall(peer, "peer-disconnected")
                val name = peer.username ?: return@synchronized
                if (online[name.lowercase()] === peer) online.remove(name.lowercase())
                broadcastPresence()
            }
        }

        private fun handle(peer: Peer, msg: JSONObject) {
            when (msg.optString("type")) {
                "register" -> register(peer, msg)
                "call" -> call(peer, msg.optString("to"))
                "accept" -> peer.callWith?.takeIf { !peer.caller && !peer.connected }?.let { other ->
                    peer.ringing?.cancel(); other.ringing?.cancel()
                    peer.connected = true; other.connected = true
                    send(other, JSONObject().put("type", "accepted"))
                    send(peer, JSONObject().put("type", "accepted").put("self", true))
                    broadcastPresence()
                }
                "reject" -> peer.callWith?.let { other ->
                    send(other, JSONObject().put("type", "rejected"))
                    clearCall(peer)
                    broadcastPresence()
                }
                "bye" -> endCall(peer, "bye")
                "offer", "answer", "ice" -> peer.callWith?.let { other ->
                    send(other, JSONObject(msg.toString()).put("from", peer.username))
                }
                "message" -> message(peer, msg)
                else -> send(peer, JSONObject().put("type", "error").put("error", "bad-message"))
            }
        }

        private fun register(peer: Peer, msg: JSONObject) {
            val username = msg.optString("username").trim()
            if (!USERNAME.matches(username)) return error(peer, "bad-username")
            val token = msg.optString("token")
            if (token.isEmpty()) return error(peer, "no-token")
            val account = when (val check = verifyToken(token)) {
                is TokenCheck.Invalid -> return error(peer, check.code)
                is TokenCheck.Valid -> check.account
            }
            // A username belongs to the account that chose it; an account without one takes it.
            val owner = accounts.values.firstOrNull { it.callUsername.equals(username, ignoreCase = true) }
            if (owner != null && owner !== account) return error(peer, "username-taken")
            if (account.callUsername == null) account.callUsername = username
            else if (!account.callUsername.equals(username, ignoreCase = true)) return error(peer, "username-taken")
            val existing = online[username.lowercase()]
            if (existing != null && existing !== peer) {
                if (existing.callWith != null) return error(peer, "username-in-call")
                online.remove(username.lowercase())
                existing.socket.close(1000, "replaced")
            }
            peer.username = username
            online[username.lowercase()] = peer
            send(peer, JSONObject().put("type", "registered").put("username", username))
            broadcastPresence()
        }

        private fun call(peer: Peer, to: String) {
            val from = peer.username ?: return error(peer, "not-registered")
            if (to.equals(from, ignoreCase = true)) return error(peer, "cannot-call-self")
            if (peer.callWith != null) return error(peer, "caller-busy")
            val callee = online[to.lowercase()] ?: return error(peer, "callee-unavailable")
            if (callee.callWith != null) return error(peer, "username-in-call")
            peer.callWith = callee; callee.callWith = peer
            peer.caller = true; callee.caller = false
            send(callee, JSONObject().put("type", "incoming-call").put("from", from))
            send(peer, JSONObject().put("type", "ringing"))
            val task = object : TimerTask() {
                override fun run() = synchronized(lock) {
                    if (peer.callWith === callee && !peer.connected) endCall(peer, "ring-timeout", notifySelf = true)
                }
            }
            peer.ringing = task
            timer.schedule(task, ringTimeoutMs)
            broadcastPresence()
        }

        private fun endCall(peer: Peer, reason: String, notifySelf: Boolean = false) {
            val other = peer.callWith ?: return
            send(other, JSONObject().put("type", "bye").put("reason", reason))
            if (notifySelf) send(peer, JSONObject().put("type", "bye").put("reason", reason))
            clearCall(peer)
            broadcastPresence()
        }

        private fun clearCall(peer: Peer) {
            val other = peer.callWith
            for (p in listOfNotNull(peer, other)) {
                p.ringing?.cancel(); p.ringing = null
                p.callWith = null; p.connected = false; p.caller = false
            }
        }

        private fun message(peer: Peer, msg: JSONObject) {
            val id = msg.optString("id")
            val to = msg.optString("to")
            val text = msg.optString("text")
            val from = peer.username ?: return error(peer, "not-registered", id, to)
            if (id.isEmpty() || to.isEmpty() || text.isEmpty()) return error(peer, "bad-message", id, to)
            if (text.length > MAX_MESSAGE) return error(peer, "message-too-long", id, to)
            if (to.equals(from, ignoreCase = true)) return error(peer, "cannot-message-self", id, to)
            val recipient = online[to.lowercase()] ?: return error(peer, "recipient-unavailable", id, to)
            send(
                recipient,
                JSONObject().put("type", "message").put("from", from).put("id", id).put("text", text)
                    .put("ts", System.currentTimeMillis()),
            )
            send(peer, JSONObject().put("type", "message-ack").put("id", id).put("to", to))
        }

        private fun broadcastPresence() {
            val users = JSONArray()
            online.values.forEach { p -> users.put(JSONObject().put("username", p.username).put("busy", p.callWith != null)) }
            val frame = JSONObject().put("type", "presence").put("users", users)
            online.values.forEach { send(it, frame) }
        }

        private fun error(peer: Peer, code: String, id: String? = null, to: String? = null) {
            val frame = JSONObject().put("type", "error").put("error", code)
            if (!id.isNullOrEmpty()) frame.put("id", id)
            if (!to.isNullOrEmpty()) frame.put("to", to)
            send(peer, frame)
        }

        private fun send(peer: Peer, frame: JSONObject) {
            peer.socket.send(frame.toString())
        }
    }

    // ── Room signaling: two peers per room code ────────────────────────────

    inner class RoomHub {
        private val roomsByCode = ConcurrentHashMap<String, MutableList<WebSocket>>()
        private val lock = Any()

        internal fun newConnection(): WebSocketListener = object : WebSocketListener() {
            var room: String? = null

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
                val msg = runCatching { JSONObject(text) }.getOrNull()
                    ?: return@synchronized error(webSocket, "bad-json")
                val code = msg.optString("room")
                when (msg.optString("type")) {
                    "join" -> {
                        if (code.isEmpty()) return@synchronized error(webSocket, "no-room")
                        val members = roomsByCode.getOrPut(code) { mutableListOf() }
                        if (members.size >= 2 && webSocket !in members) return@synchronized error(webSocket, "room-full")
                        if (webSocket !in members) members += webSocket
                        room = code
                        webSocket.send(JSONObject().put("type", "joined").put("room", code).toString())
                        val peers = JSONObject().put("type", "peers").put("count", members.size).toString()
                        members.forEach { it.send(peers) }
                    }
                    "offer", "answer", "ice", "bye" -> {
                        val members = roomsByCode[code] ?: return@synchronized error(webSocket, "no-room")
                        if (webSocket !in members) return@synchronized error(webSocket, "not-in-room")
                        members.filter { it !== webSocket }.forEach { it.send(msg.toString()) }
                        if (msg.optString("type") == "bye") leave(webSocket)
                    }
                    else -> error(webSocket, "bad-json")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(lock) { leave(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(lock) { leave(webSocket) }

            private fun leave(webSocket: WebSocket) {
                val code = room ?: return
                val members = roomsByCode[code] ?: return
                members.remove(webSocket)
                if (members.isEmpty()) roomsByCode.remove(code)
                room = null
            }
        }

        private fun error(webSocket: WebSocket, code: String) {
            webSocket.send(JSONObject().put("type", "error").put("error", code).toString())
        }
    }

    companion object {
        const val SESSION_COOKIE = "garmerix-session"
        private const val MAX_MESSAGE = 4000
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val USERNAME = Regex("^[A-Za-z0-9_.-]{3,32}$")

        fun json(code: Int, body: JSONObject): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

        /** Runs the stand-in on its own: `StandInBackend [port]` (default 8787). */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = StandInBackend().start(args.firstOrNull()?.toInt() ?: 8787)
            println("[standin] sign-in ${backend.baseUrl}, signaling ${backend.signalingUrl}, rooms ${backend.roomUrl}")
            Thread.currentThread().join()
        }
    }
}
