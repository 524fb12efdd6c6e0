package ai.garmerix.guardian.sos

/**
 * Pure bounded-store logic for the SOS evidence bundle — append one entry,
 * evict the oldest beyond [MAX_ENTRIES].
 */
object SosEvidenceBundle {

    /** Upper bound on retained entries: the oldest is evicted past this much. */
    const val MAX_ENTRIES = 100

    /** [entries] with [new] appended, keeping only the most-recent [MAX_ENTRIES]. */
    fun appended(entries: List<SosEvidenceEntry>, new: SosEvidenceEntry): List<SosEvidenceEntry> =
        (entries + new).takeLast(MAX_ENTRIES)
}
