package ai.garmerix.guardian.chatguard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatAnalyzerTest {
    private fun categoriesOf(text: String) =
        ChatAnalyzer.analyze("com.whatsapp", "WhatsApp", "Unknown", text, 1_000L)
            .matchedCategories.map { it.categoryName }

    @Test
    fun eachChatCategoryIsRecognised() {
        val samples = mapOf(
            ChatScamCategory.IMPERSONATION to "Hi papa, I lost my phone, please save this new number",
            ChatScamCategory.INVESTMENT_SCAM to "Join our VIP group, guaranteed returns of 30% every day",
            ChatScamCategory.JOB_TASK_SCAM to "Part time work from home: complete tasks and earn Rs 3000 per day",
            ChatScamCategory.ROMANCE_SCAM to "My dear, your gift is stuck in customs and the customs officer needs a fee",
        )
        samples.forEach { (category, text) ->
            assert(category.name in categoriesOf(text)) { "$category not found for: $text -> ${categoriesOf(text)}" }
        }
        assertFalse(ChatAnalyzer.analyze("com.whatsapp", "WhatsApp", "Ravi", "See you at lunch tomorrow?", 1L).anyMatched)
    }
}
