/*
 * Holds a matched concept's id, tier, repeat count, technique and phrases.
 */
package ai.garmerix.guardian.callanalysis

data class ConceptMatchEvent(
    val conceptId: String,
    val tier: Tier,
    val repeats: Int,
    val technique: Technique,
    val phrase: String,
    val matchedPhrases: List<String>,
)
