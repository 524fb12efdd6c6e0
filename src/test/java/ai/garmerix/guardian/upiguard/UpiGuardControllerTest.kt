package ai.garmerix.guardian.upiguard

import ai.garmerix.guardian.notify.GarmerixNotifier
import ai.garmerix.guardian.storage.SecurePrefs
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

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
    fun armsInUpiAppWithBackCameraAndWarnsOnFraudLinkOnly() {
        UpiGuardController.onForegroundPackageChanged(ctx, "com.phonepe.app")
        assertFalse(UpiGuardController.armed)
        UpiGuardController.onCameraAvailabilityChanged(ctx, "0", inUse = true)
        assertTrue(UpiGuardController.armed)

        UpiGuardAccessibilityService.scanScreen(ctx, "Pay ramesh.kumar@oksbi ₹ 1,200")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(overlays().isEmpty())
        assertNull(warning())

        UpiGuardAccessibilityService.scanScreen(ctx, "upi://pay?pa=kycupdate@xyz&pn=KYC&am=4999.50")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, overlays().size)
        assertNotNull(warning())
        assertEquals("kycupdate@xyz", UpiGuardTelemetry.status.value.lastPayee)

        UpiGuardController.onForegroundPackageChanged(ctx, "com.android.launcher")
        assertFalse(UpiGuardController.armed)
    }

    @Test
    fun testPayeeBroadcastGivesTheSameVerdict() {
        UpiGuardTestReceiver().onReceive(
            ctx, Intent(UpiGuardTestReceiver.ACTION_TEST_PAYEE).putExtra("vpa", "kycupdate@xyz").putExtra("am", 100),
        )
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("FRAUD (85/100)", UpiGuardTelemetry.status.value.lastVerdict)
        // The notifier throttles repeats of one id for 8 s, so the call is checked in the event log.
        assertEquals("notification_fired", UpiGuardTelemetry.events().first().type)
    }
}
