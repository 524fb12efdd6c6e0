package ai.garmerix.guardian.messages

import ai.garmerix.guardian.chatguard.ChatAnalyzer
import ai.garmerix.guardian.chatguard.ChatGuardRepository
import ai.garmerix.guardian.smsguard.SmsAnalyzer
import ai.garmerix.guardian.smsguard.SmsGuardRepository
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessagesScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun flaggedSmsAndChatAreListedAndDeleteRemovesOne() {
        SmsGuardRepository.clearAll(context)
        ChatGuardRepository.clearAll(context)
        val sms = SmsAnalyzer.analyze(
            context,
            "9876543210",
            "Dear SBI customer, your account will be blocked today. Update your KYC now at sbi-kyc.xyz/update",
            1_000L,
        )
        assertTrue(sms.flagged)
        SmsGuardRepository.recordFlagged(context, sms)
        ChatGuardRepository.recordFlagged(
            context,
            ChatAnalyzer.analyze("com.whatsapp", "WhatsApp", "Priya", "Join our VIP group, guaranteed returns of 30% every day", 2_000L),
        )
        val chatKey = "chat:" + ChatGuardRepository.flagged.value.single().id

        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { MessagesScreen(focusedKey = chatKey) }
        compose.onNodeWithText("2 flagged").assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("SMS · 9876543210"))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("WhatsApp · Priya"))

        // The focused chat opens expanded; delete asks first, then removes only that item.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Delete this copy"))
        compose.onNodeWithText("Delete this copy").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForIdle()
        assertTrue(ChatGuardRepository.flagged.value.isEmpty())
        assertEquals(1, SmsGuardRepository.flagged.value.size)
        compose.onNodeWithText("WhatsApp · Priya").assertDoesNotExist()
        compose.onNodeWithText("1 flagged").assertExists()
    }
}
