package ai.garmerix.guardian.cameralock

import ai.garmerix.guardian.chatguard.ChatNotificationListener
import ai.garmerix.guardian.notify.GarmerixNotifier
import ai.garmerix.guardian.protection.ProtectionState
import ai.garmerix.guardian.storage.SecurePrefs
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A messenger's own call notification, as the notification listener hands it to the detector GarmerixApp started. */
@RunWith(RobolectricTestRunner::class)
class MessengerCallNotificationTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun ringingWhatsAppCallBlocksCameraUntilTrustedAndReleasesWhenItEnds() {
        SecurePrefs.setAuthenticated(ctx, "u@example.com", "u1")
        val listener = Robolectric.setupService(ChatNotificationListener::class.java)
        val ringing = StatusBarNotification(
            "com.whatsapp", "com.whatsapp", 7, null, 10_123, 0,
            Notification.Builder(ctx, "calls").setContentTitle("Stranger").setContentText("Incoming video call").build(),
            Process.myUserHandle(), null, 0L,
        )
        listener.onNotificationPosted(ringing)
        idle(3)
        val blocked = notifications.getNotification(GarmerixNotifier.ID_CAMERA)
        assertNotNull(blocked)
        assertEquals("Stranger", BlockedCallLog.entries.value.first().callerLabel)
        assertEquals("Stranger", CameraToggleController.state.value.activeCallLabel)

        // The user taps "Enable my camera" on the notification.
        blocked.actions.single().actionIntent.send()
        idle(3)
        assertFalse(ProtectionState.shouldProtect(ctx, VoipCallDetector.callKeyFor("Stranger")))
        assertNotNull(notifications.getNotification(GarmerixNotifier.ID_CAMERA_TRUSTED))

        // The call notification goes away with no call audio: released after the grace window.
        listener.onNotificationRemoved(ringing)
        repeat(40) {
            if (CameraToggleController.state.value.activeCallLabel != null) {
                idle(1)
                Thread.sleep(200)
            }
        }
        assertNull(CameraToggleController.state.value.activeCallLabel)
        // The trust was for that call only.
        assertTrue(ProtectionState.shouldProtect(ctx, VoipCallDetector.callKeyFor("Stranger")))
    }

    @Test
    fun chatMessageThatMentionsAVideoCallLeavesTheCameraAlone() {
        SecurePrefs.setAuthenticated(ctx, "u@example.com", "u1")
        val listener = Robolectric.setupService(ChatNotificationListener::class.java)
        val message = Notification.Builder(ctx, "messages").setContentTitle("Priya")
            .setContentText("Can we do a video call tonight?").setCategory(Notification.CATEGORY_MESSAGE).build()
        listener.onNotificationPosted(StatusBarNotification("com.whatsapp", "com.whatsapp", 8, null, 10_123, 0, message, Process.myUserHandle(), null, 0L))
        idle(3)
        assertNull(notifications.getNotification(GarmerixNotifier.ID_CAMERA))
        assertNull(CameraToggleController.state.value.activeCallLabel)
    }
}
