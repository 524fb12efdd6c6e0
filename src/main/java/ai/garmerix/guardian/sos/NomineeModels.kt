package ai.garmerix.guardian.sos

/**
 * Normalize a phone number string to its trailing 10-digit National Significant
 * Number for cross-format comparison.
 *
 * This makes lookups work even when the same number shows up in different
 * formats:
 *   * "+919876543210" (12 digits after stripping non-digits, with leading
 *     country code "91") → trailing-10 = "9876543210".
 *   * "919876543210" (12 digits, country code, no '+') → "9876543210".
 *   * "09876543210" (leading 0) → trailing-10 = "9876543210".
 *   * Bare 10-digit "9876543210" → unchanged.
 *
 * Any other input comes back as its digits only, so callers querying with a
 * short or unusual input will simply not find a match. A null input gives "".
 */
fun normalizePhoneForMatch(raw: String?): String {
    // Stripping every non-digit removes '+', spaces, dashes and brackets; a null input becomes ""
    // so callers can test isBlank.
    val digits = raw?.filter { it.isDigit() }.orEmpty()
    return when {
        // Only a "91" prefix is treated as a country code, so a 12-digit number with any other
        // prefix stays 12 digits and never equals its 10-digit form.
        digits.length == 12 && digits.startsWith("91") -> digits.takeLast(10)
        // Example: "098765-43210" gives digits "09876543210" (11 digits), which becomes
        // "9876543210".
        digits.length == 11 && digits.startsWith("0") -> digits.takeLast(10)
        else -> digits  // includes the 10-digit case (unchanged) and short/unusual forms
    }
}

/**
 * A nominee the user has added to receive SOS emergency emails. Max 2 nominees
 * (see [NomineeStore]).
 *
 * The [id] is a stable local identifier so one nominee's row can be removed or
 * replaced independently of the other.
 *
 * Timestamps are epoch millis; null means that step has not happened yet.
 */
data class Nominee(
    val id: String,
    val name: String,
    val phoneE164: String,
    val email: String,
    /** Epoch millis at which the user gave consent for this nominee; `null` = not yet. */
    val userConsentGivenAtMillis: Long? = null,
    /** Epoch millis of the user's most recent reconfirmation of this nominee; `null` = never. */
    val lastReconfirmedAtMillis: Long? = null,
    /** Epoch millis at which this nominee accepted; `null` = not accepted yet. */
    val nomineeAcceptedAtMillis: Long? = null,
)
