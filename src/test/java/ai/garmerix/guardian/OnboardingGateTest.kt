package ai.garmerix.guardian

import ai.garmerix.guardian.storage.SecurePrefs
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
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
class OnboardingGateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = SecurePrefs.setAuthenticated(app, "user@example.com", "u1")

    private fun launch() =
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    @Test
    fun onboardingContinueIsRememberedAndOpensTheApp() {
        AppRootUnlockAction()
        launch()
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Continue"))
        compose.onNodeWithText("Continue").performClick()
        assertTrue(SecurePrefs.isOnboardingComplete(app))
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(300)
        compose.onNodeWithText("Protection active").assertExists()
    }
}
