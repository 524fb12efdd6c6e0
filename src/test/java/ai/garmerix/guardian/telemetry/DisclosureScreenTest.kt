package ai.garmerix.guardian.telemetry

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DisclosureScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun privacyScreenShowsWhatIsCollectedAndGoesBack() {
        var back = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { DisclosureScreen(onBack = { back = true }) }
        compose.onNodeWithText("DEVICE RISK & SAFETY").assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("WHAT WE NEVER COLLECT"))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("BACK TO SETTINGS"))
        compose.onNodeWithText("BACK TO SETTINGS").performClick()
        assertTrue(back)
    }
}
