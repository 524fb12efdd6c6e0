package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.AppRootUnlockAction
import ai.garmerix.guardian.MainActivity
import ai.garmerix.guardian.signInThroughStandIn
import android.content.pm.PackageManager
import android.media.AudioManager
import android.telephony.TelephonyManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInBackend

@RunWith(RobolectricTestRunner::class)
class PhoneStateGrantTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun phoneStateGrantedInOnboardingArmsLiveProtectionWithoutARestart() {
        // GarmerixApp has started the call watcher before any permission was granted.
        val backend = StandInBackend().start()
        signInThroughStandIn(app, backend, "caller@example.com")
        backend.shutdown()
        AppRootUnlockAction()
        val activity = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

        // Onboarding's "Grant permissions": the user allows every permission asked for.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Grant permissions"))
        compose.onNodeWithText("Grant permissions").performClick()
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        compose.waitForIdle()

        // A phone call rings, is answered and put on speaker: live analysis starts.
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+919800000001")
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+919800000001")
        app.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn = true
        awaitServiceIntent(app, CallAnalysisService.ACTION_START)
    }
}
