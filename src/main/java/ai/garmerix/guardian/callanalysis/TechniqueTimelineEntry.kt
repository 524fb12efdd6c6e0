/*
 * Records one detected technique, its time and its triggering phrase.
 */
package ai.garmerix.guardian.callanalysis

/**
 * Without explicit matchedPhrases, the list holds only phrase.
 */
data class TechniqueTimelineEntry(
    val technique: Technique,
    val atMillis: Long,
    val phrase: String,
    val matchedPhrases: List<String> = listOf(phrase),
)
