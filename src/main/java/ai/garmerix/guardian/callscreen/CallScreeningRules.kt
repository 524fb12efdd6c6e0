package ai.garmerix.guardian.callscreen

/**
 * Pure, side-effect-free classification of an incoming call's number against a block list, an
 * allow list, and known structural/behavioral risk signals (Wangiri toll-fraud prefixes,
 * obviously invalid/spoofed numeric patterns, etc.).
 *
 * Dependency-free and stateless by design so it can be unit-tested without Android.
 */
object CallScreeningRules {

    /**
     * Valid Indian mobile numbers: optional country code (+91 / 91 / 0), a 10-digit number
     * starting with 6, 7, 8, or 9, with any spaces, hyphens, or parentheses already stripped
     * by the caller.
     */
    private val INDIAN_MOBILE_RE = Regex("^(?:\\+91|91|0)?[6-9]\\d{9}$")

    /**
     * Country codes most frequently reported as the origin of "Wangiri" / one-ring toll-fraud
     * calls. Illustrative (not exhaustive) and Android-free. A non-Indian number is NOT blocked
     * outright here, because legitimate roaming, a family member abroad, or an overseas
     * delivery/notification service is a normal inbound call too — so this produces a
     * [CallVerdict.WARN] with a more specific reason instead.
     */
    private val WANGIRI_RISK_COUNTRY_CODES: Set<String> = setOf(
        "216", // Tunisia
        "252", // Somalia
        "255", // Tanzania
        "371", // Latvia
        "373", // Moldova
        "374", // Armenia
        "381", // Serbia
        "674", // Nauru
        "681", // Wallis and Futuna
    )

    /**
     * Classifies [rawNumber] (exactly as supplied by the telephony framework — may be null,
     * blank, prefixed, or carry formatting characters) against the supplied lists.
     */
    fun evaluate(
        rawNumber: String?,
        blockList: Set<String>,
        allowList: Set<String>,
    ): ScreeningVerdict {
        // Only whitespace, hyphens and parentheses are stripped. "+" is kept because the
        // international checks below depend on it.
        val trimmed = rawNumber?.trim()?.replace(Regex("[\\s\\-()]"), "") ?: ""

        // Empty/null — typically a private or restricted number the telephony framework hid
        // from us. Nothing to evaluate against the lists or our risk signals; allow it through
        // rather than silently rejecting a number we can't see.
        if (trimmed.isBlank()) {
            return ScreeningVerdict(
                CallVerdict.ALLOW,
                "No caller number was supplied by the network (private/restricted number) — " +
                    "there is nothing to screen against.",
            )
        }

        // Both sides go through normalize, so list entries match regardless of +91/91/0 prefix or
        // formatting.
        val normalized = normalize(trimmed)

        // Explicit, user-managed lists always win over any heuristic below.
        if (blockList.any { normalize(it) == normalized }) {
            // The block list is checked first, so a number on both lists is blocked.
            return ScreeningVerdict(CallVerdict.BLOCK, "This number is on your block list.")
        }
        if (allowList.any { normalize(it) == normalized }) {
            return ScreeningVerdict(CallVerdict.ALLOW, "This number is on your allow list.")
        }

        val digitsOnly = trimmed.filter { it.isDigit() }
        // && binds tighter than ||, so this means a "+" or "00" prefix other than +91/0091.
        // "+919876543210" is therefore domestic and continues to the checks below.
        val isInternational =
            trimmed.startsWith("+") && !trimmed.startsWith("+91") ||
                trimmed.startsWith("00") && !trimmed.startsWith("0091")

        // Wangiri-style risk: a known-bad international country-code prefix. This is a WARN, not
        // a BLOCK — see WANGIRI_RISK_COUNTRY_CODES.
        if (isInternational) {
            // The "00" international dialling prefix is not part of the country code.
            val countryCode = (if (trimmed.startsWith("00")) digitsOnly.drop(2) else digitsOnly).take(3)
            // Compares exactly the first three digits after "+" or "00": "+216…" and "00252…" both
            // match.
            if (countryCode in WANGIRI_RISK_COUNTRY_CODES) {
                return ScreeningVerdict(
                    CallVerdict.WARN,
                    "Country code +$countryCode is among those most heavily reported for the " +
                        "'Wangiri' one-ring callback scam — do not call this number back " +
                        "without verifying independently.",
                )
            }
            // Every other international number still warns, so international numbers never reach
            // the shape or length checks below.
            return ScreeningVerdict(
                CallVerdict.WARN,
                "International number (+${countryCode}…) — a genuine Indian bank, government " +
                    "office, or delivery service calls from a domestic number. Treat any such " +
                    "claim from this call with suspicion.",
            )
        }

        // Obviously fake/spoofed shapes: one repeated digit, or a strictly ascending/descending
        // run, rather than anything a real subscriber's allocated number could look like.
        if (normalized.length >= 8 && normalized.toSet().size == 1) {
            // Requires at least eight digits, so short codes such as 111 are not flagged.
            return ScreeningVerdict(
                CallVerdict.WARN,
                "The number is a single digit repeated throughout (e.g. 9999999999) — a shape " +
                    "typical of a spoofed or test caller ID, not a real subscriber line.",
            )
        }
        // Wrapping runs count too, e.g. 7890123456 ascending or 3210987654 descending.
        if (normalized.length >= 8 &&
            (isSequential(normalized, ascending = true) || isSequential(normalized, ascending = false))
        ) {
            return ScreeningVerdict(
                CallVerdict.WARN,
                "The number's digits run in strict sequence (e.g. 1234567890) — a shape " +
                    "typical of a spoofed caller ID, not a real subscriber line.",
            )
        }

        // A 1800 toll-free number of the wrong length is structurally wrong, not just unusual.
        if (digitsOnly.startsWith("1800") && digitsOnly.length != 11) {
            // These shape checks run before the length check, so their reason is the one reported.
            return ScreeningVerdict(
                CallVerdict.WARN,
                "Presents as a 1800 toll-free number but the digit count doesn't match a genuine " +
                    "Indian toll-free number (1800-XXX-XXXX, 11 digits) — likely spoofed.",
            )
        }

        // Short service codes (e.g. 3–7 digit codes used by banks/delivery services) and valid
        // 1800 toll-free numbers are also normal, legitimate numbers that simply never look like
        // a 10-digit mobile.
        val isShortCode = digitsOnly.length in 3..7
        // "1800" plus seven more digits is the only 1800 form that passes the earlier 1800 check.
        val isValidTollFree = digitsOnly.startsWith("1800") && digitsOnly.length == 11

        // An anomalous length that matches none of the known-good patterns.
        if (!INDIAN_MOBILE_RE.matches(trimmed) && !isShortCode && !isValidTollFree) {
            // The regex runs on trimmed, not digitsOnly, so a leading "+" passes only as +91. For
            // example, 5876543210 fails because it starts with 5 and warns "10 digits". One- or
            // two-digit numbers warn too.
            return ScreeningVerdict(
                CallVerdict.WARN,
                "Number length (${digitsOnly.length} digits) doesn't match a standard Indian mobile " +
                    "number, short code, or toll-free format.",
            )
        }

        return ScreeningVerdict(
            CallVerdict.ALLOW,
            "No block-list, allow-list, or structural risk signal matched this number.",
        )
    }

    /**
     * Canonicalizes a number for list comparison: keeps digits only, and collapses the common
     * "+91"/"91"/"0" Indian country-code prefixes to the bare 10-digit mobile number, so
     * "+91 9876543210", "09876543210", and "9876543210" are all treated as the same entry.
     */
    private fun normalize(n: String): String {
        // Only these Indian prefixes are collapsed. Any other number compares on its full digit
        // string, with "+" and formatting dropped.
        val digits = n.filter { it.isDigit() }
        return when {
            digits.length == 12 && digits.startsWith("91") -> digits.takeLast(10)
            digits.length == 11 && digits.startsWith("0") -> digits.takeLast(10)
            else -> digits
        }
    }

    /** True when each digit is the previous one plus (or minus) one, wrapping around modulo 10. */
    private fun isSequential(digits: String, ascending: Boolean): Boolean {
        for (i in 1 until digits.length) {
            // Adding 9 instead of subtracting 1 keeps the value non-negative, so % 10 gives the
            // wrap: descending after 0 expects 9.
            val expected = (digits[i - 1].code + (if (ascending) 1 else 9) - '0'.code)
            val actual = digits[i].code - '0'.code
            if (actual != expected % 10) return false
        }
        // Strings of one digit or fewer return true; evaluate only calls this with eight or more
        // digits.
        return true
    }
}
