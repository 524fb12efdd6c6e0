package ai.garmerix.guardian.cameralock

import ai.garmerix.guardian.storage.SecurePrefs
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraToggleControllerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun button(desc: String) = AccessibilityNodeInfo.obtain().apply {
        contentDescription = desc
        isClickable = true
    }

    @Test
    fun signedInCallTurnsCameraOffByTapAndTrustTurnsItBackOn() {
        SecurePrefs.clearAuthentication(ctx)
        CameraToggleController.requestCameraOffForCall(ctx, "Bob")
        assertFalse(CameraToggleController.wantsCameraOff())
        assertNull(CameraToggleController.state.value.activeCallLabel)

        SecurePrefs.setAuthenticated(ctx, "user@example.com", "u1")
        val service = Robolectric.setupService(CameraToggleAccessibilityService::class.java)
        val off = button("Turn camera off")
        val on = button("Turn camera on")
        val root = AccessibilityNodeInfo.obtain()
        shadowOf(root).addChild(off)
        shadowOf(root).addChild(on)
        shadowOf(service).setRootInActiveWindow(root)
        CameraToggleController.onServiceConnected(service)
        assertTrue(CameraToggleController.state.value.accessibilityConnected)

        CameraToggleController.requestCameraOffForCall(ctx, "Bob")
        assertEquals("Bob", CameraToggleController.state.value.activeCallLabel)
        CameraToggleController.onCallConnected(ctx)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(off).performedActions)
        assertTrue(CameraToggleController.state.value.cameraOffApplied)
        assertFalse(CameraToggleController.wantsCameraOff())

        CameraToggleController.enableCameraForTrust(ctx)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(on).performedActions)

        CameraToggleController.onCallEnded(ctx)
        assertNull(CameraToggleController.state.value.activeCallLabel)
        assertFalse(CameraToggleController.state.value.cameraOffApplied)
        CameraToggleController.onServiceDisconnected()
    }
}
