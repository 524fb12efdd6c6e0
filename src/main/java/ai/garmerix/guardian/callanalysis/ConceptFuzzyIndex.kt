package ai.garmerix.guardian.callanalysis

import kotlin.math.abs

/**
 * Deletion index (SymSpell-style, one deletion) for 1-typo matching of single-token
 * lexicon terms. Tokens shorter than 5 characters are not indexed.
 */
class ConceptFuzzyIndex(lexiconTokens: Set<String>) {

    /** deletion -> the lexicon terms that produce it. */
    private val deletionIndex: Map<String, Set<String>> = buildMap<String, MutableSet<String>> {
        for (token in lexiconTokens.filter { it.length >= 5 }) {
            // Indexing the token itself too lets one lookup catch exact words, insertions,
            // deletions and substitutions: "police" and "polise" both yield "polie".
            for (key in deletes1(token) + token) {
                getOrPut(key) { mutableSetOf() }.add(token)
            }
        }
    }

    /**
     * Every lexicon token that shares a one-deletion variant (or the word itself) with
     * [input]; empty for inputs shorter than 5 characters.
     */
    fun fuzzyCandidates(input: String): Set<String> {
        // Same 5-character floor as indexing, so short words never match fuzzily.
        if (input.length < 5) return emptySet()
        val out = mutableSetOf<String>()
        for (key in deletes1(input) + input) {
            deletionIndex[key]?.let { out.addAll(it) }
        }
        return out
    }

    companion object {
        /**
         * True if [a] and [b] are equal, or both have at least 5 characters, differ in
         * length by at most one and share a one-deletion variant.
         */
        fun isFuzzyMatch(a: String, b: String): Boolean {
            if (a == b) return true
            if (a.length < 5 || b.length < 5) return false
            // Lengths two apart can never share a variant, so this only skips the set work.
            if (abs(a.length - b.length) > 1) return false
            val aDeletes = deletes1(a) + a
            val bDeletes = deletes1(b) + b
            return aDeletes.any { it in bDeletes }
        }

        /** All strings obtained by removing exactly one character from [s]. */
        fun deletes1(s: String): Set<String> {
            if (s.length <= 1) return emptySet()
            return (s.indices).map { s.removeRange(it, it + 1).toString() }.toSet()
        }
    }
}
