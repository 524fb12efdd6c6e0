package ai.garmerix.guardian.smsguard

/**
 * Extracts entities of interest from SMS body text.
 *
 * TECHNIQUE — fully deterministic regex/structural extraction, no NLP / NER model. This only
 * pulls the raw entities an analyst/system would want to inspect or report.
 *
 * PRIVACY (DPDP) — raw Aadhaar-like digit sequences are never returned. They are always reduced
 * to a masked form (last 4 digits only).
 */
object SmsEntityExtractor {

    /**
     * Shorter words listed first are safe: if "six" matches inside "sixteen", the next required
     * whitespace fails and the regex backtracks to the longer word. "hundred" is also a unit word,
     * so "two hundred" matches.
     */
    private const val NUMBER_WORD =
        "(?:one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|" +
        "fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|" +
        "eighty|ninety|hundred)"

    private const val UNIT_WORD = "(?:lakh|lakhs|lac|lacs|crore|crores|thousand|hundred)"

    /**
     * Matching is case-insensitive through IGNORE_CASE on the regexes that embed this, so "rs" and
     * "RUPEES" also match.
     */
    private const val CURRENCY_MARK = "(?:₹|Rs\\.?|INR|rupees?)"

    // 12-digit numeric sequence shaped like an Aadhaar (allows spaces/hyphens as used in print
    // media) NOT followed by another digit, and NOT immediately following one — prevents this
    // from matching a middle slice of a 13+ digit string like an order/transaction ID.
    private val AADHAAR_RE =
        Regex("(?<!\\d)(\\d{4})[\\s-]?(\\d{4})[\\s-]?(\\d{4})(?!\\d)")

    // Indian mobile numbers: optional +91 or leading 0, then 10 digits starting 6-9.
    private val PHONE_RE =
        Regex("(?<!\\d)(?:\\+91[\\s-]?|0)?([6-9]\\d{9})(?![\\d@])")

    // IFSC: 4 letters (bank code), a literal '0', then 6 alphanumerics (branch code).
    private val IFSC_RE =
        Regex("\\b([A-Za-z]{4}0[A-Za-z0-9]{6})\\b")

    // UPI VPA: handle@handle form, e.g. name@upi.
    private val UPI_RE =
        Regex("\\b([a-zA-Z0-9.\\-_]{2,64}@[a-zA-Z]{2,64})\\b(?!\\.[a-zA-Z])")

    // Bare 9-18 digit numeric sequences — intentionally AFTER Aadhaar/phone so those win first.
    private val BANK_ACCOUNT_RE =
        Regex("(?<!\\d)(\\d{9,18})(?!\\d)")

    // URLs and bare domains, including Indian TLDs and the .sbi TLD.
    private val URL_RE = Regex(
        "\\bhttps?://[^\\s,]+|" +
            "\\b(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+" +
            "(?:com|in|org|net|co|co\\.in|gov|gov\\.in|info|biz|xyz|app|io|me|top|live|click|sbi)\\b(?:/[^\\s,]*)?",
        RegexOption.IGNORE_CASE,
    )

    // ₹/Rs/INR tied to a numeric amount, optionally followed by (or preceding a unit like) lakh.
    private val AMOUNT_DIGITS_RE = Regex(
        "(?:(?:₹|(?<![A-Za-z])$CURRENCY_MARK)\\s?[\\d][\\d,]*(?:\\.\\d+)?(?:\\s?(?:lakh|lakhs|lac|lacs|crore|crores|thousand))?|" +
            "[\\d][\\d,]*(?:\\.\\d+)?\\s?(?:lakh|lakhs|lac|lacs|crore|crores|thousand)|" +
            "[\\d][\\d,]*(?:\\.\\d+)?\\s?$CURRENCY_MARK)",
        RegexOption.IGNORE_CASE,
    )

    // Spelled-out amounts: one or two number words followed by a unit word, so a bare "a lakh"
    // in misc text is not picked up. Digit-form quantities like "30 lakh" are already captured
    // by AMOUNT_DIGITS_RE above.
    private val AMOUNT_WORDS_RE = Regex(
        "\\b$NUMBER_WORD(?:\\s+$NUMBER_WORD)?\\s+$UNIT_WORD\\b",
        RegexOption.IGNORE_CASE,
    )

    /** Masks a raw 12-digit sequence to show only the last 4 digits, e.g. "XXXX XXXX 1234". */
    fun maskAadhaar(digits: String): String {
        // Separators are already stripped by the caller. For example, "123456789012" gives "XXXX
        // XXXX 9012", and input shorter than 4 characters is shown whole.
        val last4 = digits.takeLast(4)
        return "XXXX XXXX $last4"
    }

    /**
     * The candidate span is half-open [start, end), and r.last + 1 turns the inclusive IntRange
     * into an exclusive end. Spans that only touch do not overlap, e.g. a claimed 0 until 12 and a
     * start of 12.
     */
    private fun overlaps(start: Int, end: Int, claimed: List<IntRange>): Boolean =
        claimed.any { r -> !(start >= r.last + 1 || r.first >= end) }

    fun extract(text: String): List<ExtractedEntity> {
        if (text.isBlank()) return emptyList()
        val found = mutableListOf<ExtractedEntity>()
        // Track consumed ranges so broader regexes (e.g. BANK_ACCOUNT) never re-report a slice
        // a more specific extractor (Aadhaar/phone) already claimed.
        val claimed = mutableListOf<IntRange>()

        // Pass order sets priority, because each pass keeps only matches that no earlier pass
        // claimed. Aadhaar runs first so an unspaced 12-digit run is masked rather than reported
        // raw as a BANK_ACCOUNT.
        AADHAAR_RE.findAll(text).forEach { m ->
            val start = m.range.first
            val end = m.range.last + 1
            if (overlaps(start, end, claimed)) return@forEach
            val digits = m.groupValues[1] + m.groupValues[2] + m.groupValues[3]
            // The claim covers the full span including any separators, while the mask uses only
            // the 12 joined digits.
            claimed.add(start until end)
            found.add(
                ExtractedEntity(
                    type = EntityType.AADHAAR_LIKE,
                    text = maskAadhaar(digits),
                    start = start,
                    end = end,
                    note = "12-digit Aadhaar-like sequence detected and masked (DPDP) — raw value withheld",
                )
            )
        }

        PHONE_RE.findAll(text).forEach { m ->
            val start = m.range.first
            val end = m.range.last + 1
            if (overlaps(start, end, claimed)) return@forEach
            claimed.add(start until end)
            // The value keeps any +91 or leading 0 prefix.
            found.add(ExtractedEntity(EntityType.PHONE, m.value, start, end))
        }

        IFSC_RE.findAll(text).forEach { m ->
            val start = m.range.first
            val end = m.range.last + 1
            if (overlaps(start, end, claimed)) return@forEach
            claimed.add(start until end)
            found.add(ExtractedEntity(EntityType.IFSC, m.groupValues[1], start, end))
        }

        UPI_RE.findAll(text).forEach { m ->
            val start = m.range.first
            val end = m.range.last + 1
            if (overlaps(start, end, claimed)) return@forEach
            claimed.add(start until end)
            found.add(ExtractedEntity(EntityType.UPI_VPA, m.groupValues[1], start, end))
        }

        // URLs are claimed before amounts and bank accounts so digits inside a path are not
        // reported again.
        URL_RE.findAll(text).forEach { m ->
            val start = m.range.first
            val end = m.range.last + 1
            if (overlaps(start, end, claimed)) return@forEach
            claimed.add(start until end)
            found.add(ExtractedEntity(EntityType.URL, m.value, start, end))
        }

        // Amounts claim their digits before BANK_ACCOUNT runs, so "₹ 123456789" becomes one AMOUNT
        // rather than a 9-digit account.
        AMOUNT_DIGITS_RE.findAll(text).forEach { m ->
            val start = m.range.first
            val end = m.range.last + 1
            if (overlaps(start, end, claimed)) return@forEach
            claimed.add(start until end)
            found.add(ExtractedEntity(EntityType.AMOUNT, m.value.trim(), start, end))
        }

        AMOUNT_WORDS_RE.findAll(text).forEach { m ->
            val start = m.range.first
            val end = m.range.last + 1
            if (overlaps(start, end, claimed)) return@forEach
            claimed.add(start until end)
            found.add(
                ExtractedEntity(
                    type = EntityType.AMOUNT,
                    text = m.value.trim(),
                    start = start,
                    end = end,
                    note = "parsed from spelled-out amount (word form)",
                )
            )
        }

        // This pass runs last, so it only reports digit runs that no other pass claimed, e.g. a
        // 10-digit number starting 1-5 that PHONE_RE rejects.
        BANK_ACCOUNT_RE.findAll(text).forEach { m ->
            val start = m.range.first
            val end = m.range.last + 1
            if (overlaps(start, end, claimed)) return@forEach
            claimed.add(start until end)
            found.add(ExtractedEntity(EntityType.BANK_ACCOUNT, m.groupValues[1], start, end))
        }

        // Claimed spans never overlap, so sorting by start gives text order regardless of which
        // pass found each entity.
        return found.sortedBy { it.start }
    }
}
