package ai.garmerix.guardian

import ai.garmerix.guardian.applock.AppLockState
import ai.garmerix.guardian.auth.AuthApi
import ai.garmerix.guardian.storage.SecurePrefs
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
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
import standin.StandInBackend

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend().start()

    @Before
    fun setUp() {
        AuthApi.setBaseUrl(app, backend.baseUrl)
        SecurePrefs.clearAuthentication(app)
        SecurePrefs.setOnboardingComplete(app, true)
        AppRootUnlockAction()
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    }

    @After
    fun tearDown() {
        AuthApi.setBaseUrl(app, null)
        backend.shutdown()
    }

    /** The sign-in calls run on the IO dispatcher: let real time pass until [text] shows. */
    private fun awaitText(text: String) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(50)
        }
        compose.onNodeWithText(text, substring = true).assertExists()
    }

    @Test
    fun signsInWithTheMailedCodeOnlyAndSignsOut() {
        compose.onNodeWithText("Send code").performClick()
        compose.onNodeWithText("Enter your email address.").assertExists()
        compose.onNodeWithText("Email").performTextInput("not-an-email")
        compose.onNodeWithText("Send code").performClick()
        compose.onNodeWithText("That doesn't look like an email address.").assertExists()

        compose.onNodeWithText("not-an-email").performTextInput("@example.com")
        compose.onNodeWithText("Send code").performClick()
        awaitText("Enter the code sent to")
        val code = backend.mailbox("not-an-email@example.com").single().takeLast(6)

        compose.onNodeWithText("Code").performTextInput(if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("Verify").performClick()
        awaitText("That code is not right")
        assertFalse(SecurePrefs.isAuthenticated(app))

        // Back to the email step: a new code is mailed, and it signs in.
        compose.onNodeWithText("Use a different email").performClick()
        compose.onNodeWithText("Send code").performClick()
        awaitText("Enter the code sent to")
        compose.onNodeWithText("Code").performTextInput(backend.mailbox("not-an-email@example.com").last().takeLast(6))
        compose.onNodeWithText("Verify").performClick()
        awaitText("Protection active")
        assertTrue(SecurePrefs.isAuthenticated(app))
        assertEquals("not-an-email@example.com", SecurePrefs.getEmail(app))

        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Sign out").performClick()
        awaitText("Sign in to Garmerix")
        assertFalse(SecurePrefs.isAuthenticated(app))
        assertFalse(AppLockState.isUnlocked())
    }
}
