package ai.garmerix.guardian

import ai.garmerix.guardian.storage.SecurePrefs
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SecurePrefs.setAuthenticated(app, "user@example.com", "u1")
        SecurePrefs.setOnboardingComplete(app, true)
        // As a successful biometric prompt does; the lock itself is tested with the sign-in gates.
        AppRootUnlockAction()
    }

    private fun launch(target: String? = null) {
        val intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        target?.let { intent.putExtra("garmerix_target_screen", it) }
        assertTrue(intent.component!!.className == MainActivity::class.java.name)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The Device tab's scan spinner never lets the clock idle: advance it by a bounded amount.
        compose.mainClock.autoAdvance = false
        repeat(5) {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun launcherStartsTheAppAndShowsTheShell() {
        assertTrue(app is GarmerixApp)
        launch()
        for (tab in listOf("Device", "Calls", "Verified", "More")) compose.onNodeWithText(tab).assertExists()
        compose.onNodeWithText("Protection active").assertExists()
    }

    @Test
    fun deepLinkSelectsItsTab() {
        launch(target = "messages")
        compose.onNodeWithText("Messages").assertExists()
        compose.onNodeWithText("Scanning your device…").assertDoesNotExist()
    }
}
