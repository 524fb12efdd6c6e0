/*
 * Holds one chat category's detector outcome; ChatAnalyzer turns the matched ones into evidence.
 */
package ai.garmerix.guardian.chatguard

data class ChatCategoryResult(
    val category: ChatScamCategory,
    val matched: Boolean,
    val matches: List<ChatPatternMatch>,
    val explanation: String,
    val genuineContrast: String
)
