package ai.garmerix.guardian.upiguard

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpiGuardScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun eventTimesAgeWhileTheScreenStaysOpen() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { UpiGuardScreen() }
        compose.waitForIdle()
        UpiGuardTelemetry.log("Payee checked", "ab***@oksbi")
        compose.mainClock.advanceTimeBy(1100)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Payee checked"))
        compose.onNodeWithText("just now").assertExists()

        // No new event: only the clock moves on.
        Thread.sleep(1100)
        compose.mainClock.advanceTimeBy(1100)
        compose.onNodeWithText("just now").assertDoesNotExist()
    }
}
