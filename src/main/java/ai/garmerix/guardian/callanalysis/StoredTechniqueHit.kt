package ai.garmerix.guardian.callanalysis

/**
 * Stored form of a technique hit that keeps the technique id as text together with
 * its [displayName] and [explanation].
 */
data class StoredTechniqueHit(
    val technique: String,
    val displayName: String,
    val explanation: String,
    val phrase: String,
    val atMillis: Long,
    val matchedPhrases: List<String> = listOf(phrase),
)
