package ai.garmerix.guardian.callanalysis.asr

/**
 * Pure delta reconciler for cumulative ASR partial results.
 *
 * Each poll returns the whole hypothesis so far, and consecutive snapshots
 * are not necessarily monotonic extensions of each other. This tracker
 * remembers the previous snapshot, strips the longest token prefix shared
 * with it (compared case-insensitively) and returns the remaining words.
 *
 * When nothing is shared (a full rewrite), the whole new snapshot is
 * returned.
 */
class WordDeltaTracker {

    /** The previous snapshot seen in this utterance. */
    private var lastEmitted: String = ""

    /**
     * Reconcile [current] with the previous snapshot and return the new
     * words. Returns `current` wholesale on the first offer, otherwise only
     * the tokens after the longest shared prefix, joined by single spaces.
     */
    fun delta(current: String): String {
        // On the first offer, or after onUtteranceEnd, current is returned as given, without
        // trimming or respacing.
        val emitted = if (lastEmitted.isBlank()) {
            current
        } else {
            val prev = lastEmitted.trim().split(Regex("\\s+"))
            val cur = current.trim().split(Regex("\\s+"))
            var i = 0
            // For example, prev "hello world" and cur "Hello world how" yield "how". A cur that
            // only repeats a prefix of prev yields "".
            while (i < prev.size && i < cur.size && prev[i].equals(cur[i], ignoreCase = true)) i++
            cur.drop(i).joinToString(" ")
        }
        // The full snapshot is stored, not the delta, so the next comparison is against the whole
        // hypothesis.
        lastEmitted = current
        return emitted
    }

    /** Utterance ended — the next offer starts fresh. */
    fun onUtteranceEnd() { lastEmitted = "" }
}
