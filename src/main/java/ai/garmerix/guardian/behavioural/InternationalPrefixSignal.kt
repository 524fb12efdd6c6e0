package ai.garmerix.guardian.behavioural

/**
 * Detects a caller number presented with a non-Indian international prefix
 * (`+` or `00`, but not `+91` / `0091`).
 */
object InternationalPrefixSignal {
    const val WEIGHT: Double = 0.05

    fun isInternationalPresentation(rawNumber: String?): Boolean {
        val compact = rawNumber?.trim()?.replace(Regex("[\\s\\-()]"), "").orEmpty()
        if (compact.isBlank()) return false
        // This is checked first because "+91" and "0091" would otherwise pass the generic "+" or
        // "00" test below.
        val domestic = compact.startsWith("+91") || compact.startsWith("0091")
        if (domestic) return false
        return compact.startsWith("+") || compact.startsWith("00")
    }
}
