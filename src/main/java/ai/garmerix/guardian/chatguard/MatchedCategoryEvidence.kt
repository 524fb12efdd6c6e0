/*
 * One category's matched phrases and texts, with its source kept as a string and the contrast
 * optional.
 */
package ai.garmerix.guardian.chatguard

data class MatchedCategoryEvidence(
    val categoryName: String,
    val source: String,
    val matchedPhrases: List<String>,
    val explanation: String,
    val genuineContrast: String?,
)
