/*
 * Holds the parsed lexicon: a surface-to-stem map, concepts, archetypes and optional cue sets that
 * default to empty.
 */
package ai.garmerix.guardian.callanalysis

/** Parsed lexicon data. */
data class LexiconData(
    val stemMap: Map<String, String>,                  // surface → stem
    val concepts: List<Concept>,
    val archetypes: List<ScriptArchetypeDef>,
    val fillerWords: Set<String> = emptySet(),
    val negationCues: Set<String> = emptySet(),
    val conditionalCues: Set<String> = emptySet(),
    val reportedSpeechForms: List<SurfaceForm> = emptyList(),
    val prohibitionVerbs: Set<String> = emptySet(),
) {
    /**
     * If two concepts share an id, associateBy keeps the last one.
     */
    val conceptsById: Map<String, Concept> = concepts.associateBy { it.id }
}
