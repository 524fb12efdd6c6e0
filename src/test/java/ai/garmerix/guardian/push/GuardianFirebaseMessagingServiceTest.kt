package ai.garmerix.guardian.push

import ai.garmerix.guardian.storage.SecurePrefs
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.CallPhase
import ai.garmerix.guardian.verifiedcall.VerifiedCallService
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuardianFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val push = Robolectric.buildService(GuardianFirebaseMessagingService::class.java).create().get()

    @Test
    fun incomingCallPushRingsAndANewTokenReRegisters() {
        SecurePrefs.setAuthenticated(app, "alice@example.com", "u1", sessionCookie = "s1")
        push.onMessageReceived(RemoteMessage.Builder("fcm").setData(mapOf("type" to "chat", "caller" to "bob")).build())
        assertNull(shadowOf(app).nextStartedService)

        push.onMessageReceived(
            RemoteMessage.Builder("fcm").setData(mapOf("type" to "incoming-call", "session" to "s-1", "caller" to "bob")).build(),
        )
        val wake = shadowOf(app).nextStartedService
        assertEquals(VerifiedCallService.ACTION_PUSH_INCOMING_CALL, wake.action)
        Robolectric.buildService(VerifiedCallService::class.java, wake).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val state = VerifiedCallRepository.state.value
        assertEquals(CallPhase.INCOMING_RINGING to "bob", state.phase to state.peerUsername)
        val ring = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.category == Notification.CATEGORY_CALL && it.fullScreenIntent != null }
        assertEquals("bob", ring.extras.getString(Notification.EXTRA_TITLE))

        push.onNewToken("token-2")
        assertEquals("token-2", FcmTokenStore.get(app))
        assertEquals(VerifiedCallService.ACTION_REGISTER, shadowOf(app).nextStartedService.action)
    }
}
