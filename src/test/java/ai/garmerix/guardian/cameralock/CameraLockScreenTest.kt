package ai.garmerix.guardian.cameralock

import ai.garmerix.guardian.protection.ProtectionState
import ai.garmerix.guardian.storage.SecurePrefs
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraLockScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx = RuntimeEnvironment.getApplication()
    private fun open() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        .also { it.setContent { CameraLockScreen() } }
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun liveCallCardTrustsTheCallerAndLocksTheCameraAgain() {
        SecurePrefs.setAuthenticated(ctx, "u@example.com", "u1")
        CameraToggleController.requestCameraOffForCall(ctx, "Stranger")
        open()
        compose.onNodeWithText("Stranger", substring = true).assertExists()
        compose.onNodeWithText("Trust caller").performClick()
        assertFalse(ProtectionState.shouldProtect(ctx, VoipCallDetector.callKeyFor("Stranger")))
        assertFalse(CameraToggleController.wantsCameraOff())
        compose.onNodeWithText("Lock camera").performClick()
        assertTrue(CameraToggleController.wantsCameraOff())
    }

    @Test
    fun settingsCardsKeepWhatTheUserChoosesAndShowBlockedCalls() {
        BlockedCallLog.record(ctx, "Stranger", "com.whatsapp")
        val activity = open()
        scrollTo("Activate device admin")
        compose.onNodeWithText("Activate device admin").performClick()
        val adminIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminIntent.action)
        assertEquals(
            CameraLockAdminReceiver::class.java.name,
            adminIntent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java)?.className,
        )

        scrollTo("Protect all calls")
        compose.onNode(isToggleable()).performClick()
        assertFalse(CameraLockExemptionStore.isProtectAllCallsEnabled(ctx))
        scrollTo("Caller name")
        compose.onNodeWithText("Caller name").performTextInput("Mom")
        compose.onNodeWithText("Add").performClick()
        assertEquals(listOf("Mom"), CameraLockExemptionStore.list(ctx))
        scrollTo("Blocked calls")
        compose.onNodeWithText("Stranger").assertExists()

        scrollTo("Show")
        compose.onNodeWithText("Show").performClick()
        scrollTo("Legacy Device Owner camera lock")
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Legacy Device Owner camera lock")))[0].performClick()
        assertTrue(CameraFeatureFlags.legacyDeviceOwnerCameraLock(ctx))
    }
}
