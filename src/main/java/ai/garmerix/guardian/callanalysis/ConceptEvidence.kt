package ai.garmerix.guardian.callanalysis

/** Accumulates evidence for one concept across a conversation. */
class ConceptEvidence {
    var lastMatchMillis = 0L
    var repeats = 0

    /**
     * End offset in the utterance text of the most recent counted repeat; -1 before
     * any repeat.
     */
    var lastSpanEnd = -1
    /**
     * Phrase texts in insertion order; nothing here removes or deduplicates them.
     */
    val phrases = mutableListOf<String>()
}
