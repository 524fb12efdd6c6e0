/*
 * Holds one category matched in a StoredCallReport, with the phrases that matched it and an
 * explanation.
 */
package ai.garmerix.guardian.callanalysis

data class StoredCategoryHit(
    val category: String,
    val phrases: List<String>,
    val explanation: String,
)
