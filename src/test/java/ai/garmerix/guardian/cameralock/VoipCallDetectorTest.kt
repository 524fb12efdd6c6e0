package ai.garmerix.guardian.cameralock

import ai.garmerix.guardian.notify.GarmerixNotifier
import ai.garmerix.guardian.protection.ProtectionState
import ai.garmerix.guardian.storage.SecurePrefs
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoipCallDetectorTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun simulate(phase: String) = CameraLockTestReceiver().onReceive(
        ctx,
        Intent(CameraLockTestReceiver.ACTION_SIMULATE)
            .putExtra("phase", phase).putExtra("pkg", "com.whatsapp").putExtra("label", "Stranger"),
    )

    @Test
    fun incomingCallBlocksAndLogsTrustBypassesAndEndReleases() {
        SecurePrefs.setAuthenticated(ctx, "u@example.com", "u1")
        simulate("incoming")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        assertNotNull(nm.getNotification(GarmerixNotifier.ID_CAMERA))
        assertEquals("Stranger", BlockedCallLog.entries.value.first().callerLabel)
        assertEquals("Stranger", CameraToggleController.state.value.activeCallLabel)

        CameraLockActionReceiver().onReceive(
            ctx,
            Intent(CameraLockActionReceiver.ACTION_ENABLE_CAMERA).putExtra(GarmerixNotifier.EXTRA_CALLER_LABEL, "Stranger"),
        )
        assertFalse(ProtectionState.shouldProtect(ctx, VoipCallDetector.callKeyFor("Stranger")))

        simulate("ended")
        assertNull(CameraToggleController.state.value.activeCallLabel)

        // A caller the user exempted rings while the next declined call's release waits out its
        // grace window, and is declined too: the camera still comes back.
        CameraLockExemptionStore.setProtectAllCallsEnabled(ctx, false)
        CameraLockExemptionStore.add(ctx, "Mom")
        simulate("incoming")
        simulate("removed")
        VoipCallDetector.handleNotificationPosted(ctx, "com.whatsapp", "mom-call", Notification.CATEGORY_CALL, "Mom", "Incoming voice call")
        VoipCallDetector.handleNotificationRemoved(ctx, "com.whatsapp", "mom-call")
        repeat(40) {
            if (CameraToggleController.state.value.activeCallLabel != null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                Thread.sleep(200)
            }
        }
        assertNull(CameraToggleController.state.value.activeCallLabel)
        simulate("ended")
    }

    @Test
    fun legacyDeviceOwnerLockIsLiftedByTrustWatchdogAndAdminRemoval() {
        SecurePrefs.setAuthenticated(ctx, "u@example.com", "u1")
        CameraFeatureFlags.setLegacyDeviceOwnerCameraLock(ctx, true)
        val dpm = ctx.getSystemService(DevicePolicyManager::class.java)!!
        val admin = CameraLockController.adminComponentName(ctx)
        shadowOf(dpm).setActiveAdmin(admin)
        shadowOf(dpm).setDeviceOwner(admin)
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))

        simulate("incoming")
        assertTrue(dpm.getCameraDisabled(admin))
        assertNotNull(alarms.peekNextScheduledAlarm())
        CameraLockActionReceiver().onReceive(
            ctx,
            Intent(CameraLockActionReceiver.ACTION_ENABLE_CAMERA).putExtra(GarmerixNotifier.EXTRA_CALLER_LABEL, "Stranger"),
        )
        assertFalse(dpm.getCameraDisabled(admin))
        assertNull(alarms.peekNextScheduledAlarm())
        simulate("ended")

        // A lock no call ended: the watchdog's alarm gives the camera back.
        CameraLockTestReceiver().onReceive(ctx, Intent(CameraLockTestReceiver.ACTION_ARM))
        assertTrue(dpm.getCameraDisabled(admin))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dpm.getCameraDisabled(admin))

        CameraLockTestReceiver().onReceive(ctx, Intent(CameraLockTestReceiver.ACTION_ARM))
        CameraLockAdminReceiver().onDisabled(ctx, Intent())
        assertFalse(dpm.getCameraDisabled(admin))
    }
}
