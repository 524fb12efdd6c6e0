package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.MainActivity
import ai.garmerix.guardian.PendingChatPeerRequest
import ai.garmerix.guardian.auth.AuthApi
import ai.garmerix.guardian.chat.ChatRepository
import ai.garmerix.guardian.chat.MessageStatus
import ai.garmerix.guardian.chat.dispatchSendMessage
import ai.garmerix.guardian.completeSignIn
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.CallPhase
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.RegistrationState
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInBackend

/**
 * Verified Call between the app (its [VerifiedCallService], on the org.webrtc stand-in) and a second
 * phone: a [Peer] in the test on the stand-in's /signal, speaking the same wire protocol.
 */
@RunWith(RobolectricTestRunner::class)
class VerifiedCallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend().start()
    private val service = Robolectric.buildService(VerifiedCallService::class.java).create()
    private var startId = 0
    private val peers = mutableListOf<Peer>()

    @Before
    fun signInAndRegister() {
        AuthApi.setBaseUrl(app, backend.baseUrl)
        GarmerixCallConfig.setDevOverrideUrl(app, backend.signalingUrl)
        completeSignIn(app, "alice@example.com", signIn("alice@example.com"))
        UsernameStore.set(app, "alice")
        start(Intent().setAction(VerifiedCallService.ACTION_REGISTER))
        await("registered") { backend.signaling.isOnline("alice") && state().registrationState == RegistrationState.REGISTERED }
    }

    @After
    fun tearDown() {
        service.destroy()
        peers.forEach { it.socket.cancel() }
        AuthApi.setBaseUrl(app, null)
        backend.shutdown()
    }

    @Test
    fun placedCallConnectsThroughTheRelayAndHangsUp() {
        val bob = peer("bob")
        start(Intent().setAction(VerifiedCallService.ACTION_CALL_USERNAME).putExtra(VerifiedCallService.EXTRA_PEER_USERNAME, "bob"))
        assertEquals("alice", bob.expect("incoming-call").getString("from"))
        await("ringing") { state().phase == CallPhase.OUTGOING_RINGING }

        bob.send(JSONObject().put("type", "accept"))
        assertTrue(bob.expect("offer").getString("sdp").contains("m=audio"))
        bob.expect("ice")
        bob.send(JSONObject().put("type", "answer").put("sdp", PEER_SDP))
        bob.send(PEER_ICE)
        await("connected") { state().phase == CallPhase.CONNECTED }

        start(Intent().setAction(VerifiedCallService.ACTION_HANGUP))
        assertEquals("bye", bob.expect("bye").getString("reason"))
        assertEquals(CallPhase.ENDED, state().phase)
        assertEquals(RegistrationState.REGISTERED, state().registrationState)
    }

    @Test
    fun receivedCallRingsIsAcceptedAnswersAndEndsOnTheCallersBye() {
        val bob = peer("bob")
        bob.send(JSONObject().put("type", "call").put("to", "alice"))
        bob.expect("ringing")
        await("ringing") { state().phase == CallPhase.INCOMING_RINGING && state().peerUsername == "bob" }
        // The app shows over the lock screen while it rings, and stops once the call is taken.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)

        start(Intent().setAction(VerifiedCallService.ACTION_ACCEPT_CALL))
        bob.expect("accepted")
        bob.send(JSONObject().put("type", "offer").put("sdp", PEER_SDP))
        bob.send(PEER_ICE)
        assertTrue(bob.expect("answer").getString("sdp").contains("a=setup:active"))
        bob.expect("ice")
        await("connected") { state().phase == CallPhase.CONNECTED }
        assertFalse(shadowOf(activity).showWhenLocked)

        bob.send(JSONObject().put("type", "bye"))
        await("ended") { state().phase == CallPhase.ENDED }
        assertEquals(RegistrationState.REGISTERED, state().registrationState)
    }

    @Test
    fun messageIsDeliveredAndOneThatFailedIsResentAndAReplyOpensTheChat() {
        ChatRepository.ensureLoaded(app)
        var bob = peer("bob")
        start(Intent().setAction(VerifiedCallService.ACTION_SEND_MESSAGE)
            .putExtra(VerifiedCallService.EXTRA_PEER_USERNAME, "bob").putExtra(VerifiedCallService.EXTRA_MESSAGE_TEXT, "hi"))
        assertEquals("hi", bob.expect("message").getString("text"))
        await("delivered") { ChatRepository.messagesWith("bob").single().status == MessageStatus.DELIVERED }

        bob.socket.close(1000, "offline")
        await("bob offline") { !backend.signaling.isOnline("bob") }
        start(Intent().setAction(VerifiedCallService.ACTION_SEND_MESSAGE)
            .putExtra(VerifiedCallService.EXTRA_PEER_USERNAME, "bob").putExtra(VerifiedCallService.EXTRA_MESSAGE_TEXT, "there?"))
        await("failed") { ChatRepository.messagesWith("bob").last().status == MessageStatus.FAILED }

        // Bob is back; the chat's tap on the failed bubble resends it.
        bob = peer("bob")
        val failed = ChatRepository.messagesWith("bob").last()
        assertTrue(ChatRepository.retry(app, "bob", failed.id))
        dispatchSendMessage(app, "bob", failed.text)
        forwardStartedServices()
        assertEquals("there?", bob.expect("message").getString("text"))
        await("resent") { ChatRepository.messagesWith("bob").map { it.status } == listOf(MessageStatus.DELIVERED, MessageStatus.DELIVERED) }

        bob.send(JSONObject().put("type", "message").put("to", "alice").put("id", "m-1").put("text", "yes"))
        bob.expect("message-ack")
        await("reply notified") { messageNotification("bob") != null }
        assertEquals("yes", ChatRepository.messagesWith("bob").last().text)
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(messageNotification("bob")!!.contentIntent).savedIntent).create()
        assertEquals("bob", PendingChatPeerRequest.requested.value)
    }

    private fun state() = VerifiedCallRepository.state.value

    private fun messageNotification(from: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == from && it.category == Notification.CATEGORY_MESSAGE }

    private fun signIn(email: String): AuthApi.VerifyResult = runBlocking {
        check(AuthApi.requestOtp(email) == AuthApi.OtpResult.Success)
        AuthApi.verifyOtp(email, backend.mailbox(email).last().takeLast(6))
    }

    /** Another phone: signs in through the stand-in and registers [username] on its signaling. */
    private fun peer(username: String): Peer =
        Peer(backend.signalingUrl, username, checkNotNull(signIn("$username@example.com").appToken)).also { peers += it }

    /** Delivers [intent] to the service as Android does for a startService call. */
    private fun start(intent: Intent) {
        service.withIntent(intent.setClass(app, VerifiedCallService::class.java)).startCommand(0, ++startId)
    }

    /** Delivers what the app's code started with startService to the service. */
    private fun forwardStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className == VerifiedCallService::class.java.name) start(intent)
        }
    }

    private class Peer(url: String, username: String, token: String) : WebSocketListener() {
        private val frames = LinkedBlockingQueue<JSONObject>()
        val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), this)

        init {
            send(JSONObject().put("type", "register").put("username", username).put("token", token))
            expect("registered")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            frames.add(JSONObject(text))
        }

        fun send(frame: JSONObject) {
            socket.send(frame.toString())
        }

        /** The next frame of [type], skipping others, while the app's main looper runs. */
        fun expect(type: String): JSONObject {
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idle()
                val frame = frames.poll(25, TimeUnit.MILLISECONDS)
                if (frame?.optString("type") == type) return frame
            }
            fail("no \"$type\" frame")
            error("unreachable")
        }
    }

    companion object {
        private val PEER_SDP = listOf(
            "v=0", "o=- 7 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "m=audio 9 UDP/TLS/RTP/SAVPF 111",
            "a=ice-ufrag:peer", "a=ice-pwd:peerpeerpeerpeerpeerpeer", "a=fingerprint:sha-256 AB:CD", "a=setup:actpass", "a=mid:0",
        ).joinToString("\r\n", postfix = "\r\n")
        private val PEER_ICE = JSONObject().put("type", "ice").put(
            "candidate",
            JSONObject().put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0),
        )

        private fun await(what: String, condition: () -> Boolean) {
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                Thread.sleep(25)
            }
            fail("timed out waiting for $what: ${VerifiedCallRepository.state.value}")
        }
    }
}
