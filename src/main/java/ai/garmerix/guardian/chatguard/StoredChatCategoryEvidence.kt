/*
 * Record of one chat category's evidence, with an optional genuineContrast text.
 */
package ai.garmerix.guardian.chatguard

data class StoredChatCategoryEvidence(
    val categoryName: String,
    val source: String,
    val matchedPhrases: List<String>,
    val explanation: String,
    val genuineContrast: String?
)
