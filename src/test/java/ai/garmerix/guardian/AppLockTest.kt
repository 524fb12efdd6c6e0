package ai.garmerix.guardian

import ai.garmerix.guardian.applock.AppLockState
import ai.garmerix.guardian.storage.SecurePrefs
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SecurePrefs.setAuthenticated(app, "user@example.com", "u1")
        SecurePrefs.setOnboardingComplete(app, true)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // On a phone the manifest's startup provider attaches ProcessLifecycleOwner; Robolectric starts no provider.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    private fun toBackgroundAndBack(controller: org.robolectric.android.controller.ActivityController<MainActivity>) {
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        controller.restart().resume() // restart() also starts
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun locksAtStartAndAfterBackgroundingButNotForSettings() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        compose.onNodeWithText("Garmerix Guardian is locked").assertExists()
        compose.onNodeWithText("Unlock").performClick()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppLockState.isUnlocked())
        compose.onNodeWithText("Garmerix Guardian is locked").assertDoesNotExist()

        controller.get().startActivity(Intent(Settings.ACTION_SETTINGS))
        toBackgroundAndBack(controller)
        assertTrue(AppLockState.isUnlocked())

        toBackgroundAndBack(controller)
        assertFalse(AppLockState.isUnlocked())
        compose.onNodeWithText("Garmerix Guardian is locked").assertExists()
    }
}
