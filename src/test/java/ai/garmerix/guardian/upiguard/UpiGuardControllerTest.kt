package ai.garmerix.guardian.upiguard

import ai.garmerix.guardian.notify.GarmerixNotifier
import ai.garmerix.guardian.storage.SecurePrefs
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class UpiGuardControllerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private fun overlays() =
        Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views
    private fun warning() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        .getNotification(GarmerixNotifier.ID_UPI_GUARD)

    @Before
    fun signIn() {
        SecurePrefs.setAuthenticated(ctx, "u@example.com", "u1")
        ShadowSettings.setCanDrawOverlays(true)
    }

    @Test
    fun serviceArmsInUpiAppWithBackCameraAndWarnsOnFraudLinkOnly() {
        val cameras = shadowOf(ctx.getSystemService(CameraManager::class.java))
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        cameras.addCamera("0", back)
        val service = Robolectric.setupService(UpiGuardAccessibilityService::class.java)
        // What the system does once the user has switched the service on.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        assertTrue(UpiGuardTelemetry.status.value.serviceConnected)
        fun event(type: Int, pkg: String, screen: String = "") {
            shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply { text = screen })
            service.onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = pkg })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }

        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.phonepe.app")
        assertFalse(UpiGuardController.armed)
        // The UPI app's QR scanner opens the back camera.
        ReflectionHelpers.callInstanceMethod<Unit>(cameras, "triggerOnCameraUnavailable", ClassParameter.from(String::class.java, "0"))
        assertTrue(UpiGuardController.armed)

        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.phonepe.app", "Pay ramesh.kumar@oksbi ₹ 1,200")
        assertTrue(overlays().isEmpty())
        assertNull(warning())

        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.phonepe.app", "upi://pay?pa=kycupdate@xyz&pn=KYC&am=4999.50")
        assertEquals(1, overlays().size)
        assertNotNull(warning())
        assertEquals("kycupdate@xyz", UpiGuardTelemetry.status.value.lastPayee)

        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.launcher")
        assertFalse(UpiGuardController.armed)
    }

    @Test
    fun testBroadcastsGiveTheSameVerdictAndArmAndDisarm() {
        UpiGuardTestReceiver().onReceive(
            ctx, Intent(UpiGuardTestReceiver.ACTION_TEST_PAYEE).putExtra("vpa", "kycupdate@xyz").putExtra("am", 100),
        )
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("FRAUD (85/100)", UpiGuardTelemetry.status.value.lastVerdict)
        // The notifier throttles repeats of one id for 8 s, so the call is checked in the event log.
        assertEquals("notification_fired", UpiGuardTelemetry.events().first().type)

        UpiGuardTestReceiver().onReceive(ctx, Intent(UpiGuardTestReceiver.ACTION_TEST_ARM).putExtra("pkg", "net.one97.paytm"))
        assertTrue(UpiGuardController.armed)
        assertEquals("net.one97.paytm", UpiGuardTelemetry.status.value.foregroundPackage)
        UpiGuardTestReceiver().onReceive(ctx, Intent(UpiGuardTestReceiver.ACTION_TEST_DISARM))
        assertFalse(UpiGuardController.armed)
    }
}
