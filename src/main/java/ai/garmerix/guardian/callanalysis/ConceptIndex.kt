/*
 * Finds lexicon forms that may start at a token and checks them against a token window.
 * candidatesFor gathers forms keyed by the token's exact text, its stem or, for tokens of five or
 * more characters, fuzzy near-matches; matchForm then checks each form token in order, allowing
 * gaps.
 */
package ai.garmerix.guardian.callanalysis

class ConceptIndex(val lexicon: LexiconData) {

    private val firstTokenIndex: Map<String, List<FormRef>> = buildMap<String, MutableList<FormRef>> {
        for (c in lexicon.concepts)
            for (f in c.forms) {
                if (f.tokens.isEmpty()) continue
                getOrPut(f.tokens.first()) { ArrayList() }.add(FormRef(c, f))
            }
    }

    // spelling-tolerance index over every token of every lexicon form
    private val fuzzyIndex: ConceptFuzzyIndex = ConceptFuzzyIndex(
        lexicon.concepts.asSequence().flatMap { c -> c.forms.asSequence().flatMap { it.tokens.asSequence() } }.toSet(),
    )

    fun candidatesFor(tok: Tok): List<FormRef> {
        // The LinkedHashSet drops a form reached more than once by the text, stem or fuzzy
        // lookups, while keeping the order in which forms were first found.
        val refs = LinkedHashSet<FormRef>()
        firstTokenIndex[tok.text]?.let(refs::addAll)
        if (tok.stem != tok.text) firstTokenIndex[tok.stem]?.let(refs::addAll)
        // spelling-tolerance: also pull candidate forms whose first token is a near-match
        // (via fuzzyIndex) to this window token
        if (tok.text.length >= 5) {
            for (vocabWord in fuzzyIndex.fuzzyCandidates(tok.text)) {
                firstTokenIndex[vocabWord]?.let(refs::addAll)
            }
        }
        return refs.toList()
    }

    private fun formTokenMatches(formToken: String, tok: Tok): Boolean {
        if (formToken == tok.text || formToken == tok.stem) return true
        // The stem is compared only exactly; the fuzzy check uses the raw text.
        return ConceptFuzzyIndex.isFuzzyMatch(formToken, tok.text)
    }

    fun matchForm(form: SurfaceForm, window: List<Tok>, startIdx: Int): Int? {
        if (!formTokenMatches(form.tokens[0], window[startIdx])) return null
        var pos = startIdx
        for (i in 1 until form.tokens.size) {
            var found = -1
            // Example: with pos 2 and maxGap 1, positions 3 and 4 are searched, capped at the
            // window's last index.
            val limit = minOf(window.lastIndex, pos + 1 + form.maxGap)
            for (p in pos + 1..limit) {
                if (formTokenMatches(form.tokens[i], window[p])) { found = p; break }
            }
            if (found == -1) return null
            pos = found
        }
        // Returns the window index matched by the form's last token.
        return pos
    }
}
