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
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.PrintWriter
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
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
import org.junit.Rule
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

    @get:Rule
    val compose = createEmptyComposeRule()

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

    @Test
    fun roomJoinedByCodeAnswersTheHostThroughTheStandInAndHangsUp() {
        val host = Peer(backend.roomUrl, JSONObject().put("type", "join").put("room", "4821"), "joined")
        start(Intent().setAction(VerifiedCallService.ACTION_JOIN_WS)
            .putExtra(VerifiedCallService.EXTRA_SIGNALING_URL, backend.roomUrl).putExtra(VerifiedCallService.EXTRA_ROOM_CODE, "4821"))
        while (host.expect("peers").getInt("count") < 2) Unit
        host.send(JSONObject().put("type", "offer").put("room", "4821").put("sdp", PEER_SDP))
        host.send(JSONObject(PEER_ICE.toString()).put("room", "4821"))
        assertTrue(host.expect("answer").getString("sdp").contains("a=setup:active"))
        assertEquals("0", host.expect("ice").getJSONObject("candidate").getString("sdpMid"))
        await("connected") { state().phase == CallPhase.CONNECTED }

        start(Intent().setAction(VerifiedCallService.ACTION_HANGUP))
        host.expect("bye")
        assertEquals(CallPhase.ENDED, state().phase)
    }

    @Test
    fun roomHostedOnWifiOffersToThePhoneThatConnects() {
        start(Intent().setAction(VerifiedCallService.ACTION_HOST).putExtra(VerifiedCallService.EXTRA_ROOM_CODE, "4821"))
        // The joining phone finds the advertised service (NSD) and connects to its port.
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val advertised = NsdServiceInfo().apply { serviceName = "GarmerixCall-4821"; serviceType = "_bachaocall._tcp." }
        val port = checkNotNull(nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(advertised))) { "room not advertised" }.port
        Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
            val lines = LinkedBlockingQueue<JSONObject>()
            thread(isDaemon = true) { runCatching { socket.getInputStream().bufferedReader().forEachLine { lines.add(JSONObject(it)) } } }
            val out = PrintWriter(socket.getOutputStream(), true)
            fun expect(type: String): JSONObject {
                repeat(400) {
                    shadowOf(Looper.getMainLooper()).idle()
                    lines.poll(25, TimeUnit.MILLISECONDS)?.let { if (it.optString("type") == type) return it }
                }
                fail("no \"$type\" line")
                error("unreachable")
            }
            assertTrue(expect("offer").getString("sdp").contains("a=setup:actpass"))
            expect("ice")
            out.println(JSONObject().put("type", "answer").put("sdp", PEER_SDP.replace("actpass", "active")))
            out.println(JSONObject().put("type", "ice").put("sdpMid", "0").put("sdpMLineIndex", 0)
                .put("candidate", PEER_ICE.getJSONObject("candidate").getString("candidate")))
            await("connected") { state().phase == CallPhase.CONNECTED }

            // The other phone hangs up by closing its connection.
            socket.shutdownOutput()
            await("ended") { state().phase == CallPhase.ENDED }
        }
    }

    @Test
    fun screenRefusesATakenNameRegistersTheNewOneAndDeclinesACall() {
        val bob = peer("bob")
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { VerifiedCallScreen() }
        compose.mainClock.autoAdvance = false // the Save spinner never lets the clock idle
        fun show(what: String, condition: () -> Boolean) = await(what) {
            compose.mainClock.advanceTimeBy(100)
            forwardStartedServices()
            condition()
        }
        fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        val nameField = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

        compose.onNodeWithText("Change name").performClick()
        show("name dialog") { shown("Change your call name") }
        nameField.performTextReplacement("bob")
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("Save").performClick()
        show("taken refused") { shown("That name is already taken.") }
        nameField.performTextReplacement("alice2")
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("Save").performClick()
        show("registered under the new name") { backend.signaling.isOnline("alice2") && !backend.signaling.isOnline("alice") }

        bob.send(JSONObject().put("type", "call").put("to", "alice2"))
        show("ringing on screen") { shown("bob is calling") }
        compose.onNodeWithContentDescription("Decline").performClick()
        forwardStartedServices()
        bob.expect("rejected")
        assertEquals(CallPhase.IDLE, state().phase)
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
    private fun peer(username: String): Peer {
        val token = checkNotNull(signIn("$username@example.com").appToken)
        return Peer(backend.signalingUrl, JSONObject().put("type", "register").put("username", username).put("token", token), "registered")
    }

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

    /** Another phone on [url]: sends [hello] (register, or a room join) and waits for [ack]. */
    private inner class Peer(url: String, hello: JSONObject, ack: String) : WebSocketListener() {
        private val frames = LinkedBlockingQueue<JSONObject>()
        val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), this)

        init {
            peers += this
            send(hello)
            expect(ack)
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
