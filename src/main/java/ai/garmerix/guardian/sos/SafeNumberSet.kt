package ai.garmerix.guardian.sos

/**
 * Pure, Android-framework-free membership check for "is this number in the
 * known-safe set".
 */
object SafeNumberSet {

    /**
     * safeNumbers must hold normalized values, as markSafe stores; a null or digit-free number
     * never matches.
     */
    fun contains(safeNumbers: Set<String>, rawNumber: String?): Boolean {
        // Normalize so the same number written in different formats
        // (e.g. "+91 98765 43210" and "9876543210") still matches.
        val normalized = normalizePhoneForMatch(rawNumber)
        return normalized.isNotBlank() && normalized in safeNumbers
    }
}
