package ai.garmerix.guardian.callscreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallScreeningScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun verdictFor(number: String) = CallScreeningRules.evaluate(
        number,
        CallScreeningRepository.blockList.value.toSet(),
        CallScreeningRepository.allowList.value.toSet(),
    ).verdict

    @Test
    fun numberAddedOnTheTabIsShownBlockedAndRemovable() {
        // The repository is a process-wide object: start from empty lists whatever ran before.
        val context = RuntimeEnvironment.getApplication()
        CallScreeningRepository.blockList.value.forEach { CallScreeningRepository.removeFromBlockList(context, it) }
        CallScreeningRepository.allowList.value.forEach { CallScreeningRepository.removeFromAllowList(context, it) }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { CallScreeningScreen() }
        // The first field and Add button belong to the block list, the second to the allow list.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("   ")
        compose.onAllNodesWithText("Add")[0].performClick()
        compose.onNodeWithText("No blocked numbers — nothing is being auto-rejected.").assertExists()

        compose.onAllNodes(hasSetTextAction())[0].performTextInput("98123 45678")
        compose.onAllNodesWithText("Add")[0].performClick()
        compose.onNodeWithText("98123 45678").assertExists()
        assertEquals(CallVerdict.BLOCK, verdictFor("+919812345678"))

        compose.onNodeWithText("Remove").performClick()
        compose.onNodeWithText("98123 45678").assertDoesNotExist()
        assertEquals(CallVerdict.ALLOW, verdictFor("+919812345678"))
    }
}
