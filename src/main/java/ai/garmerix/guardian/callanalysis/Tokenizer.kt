package ai.garmerix.guardian.callanalysis

import java.util.Locale

/** Splits a transcript phrase into lower-case word tokens (Latin and Devanagari) with their stems. */
object Tokenizer {

    /** A word: letters, combining marks (Devanagari vowel signs, virama) and digits. */
    private val WORD = Regex("[\\p{L}\\p{M}\\p{N}]+")

    /** Returns (surface, stem) pairs in order; the stem is the [stemMap] entry, else the surface. */
    fun normalize(text: String, stemMap: Map<String, String>): List<Pair<String, String>> =
        WORD.findAll(text.lowercase(Locale.ROOT).replace("'", "").replace("\u2019", ""))
            .map { it.value }
            .map { it to (stemMap[it] ?: it) }
            .toList()
}
