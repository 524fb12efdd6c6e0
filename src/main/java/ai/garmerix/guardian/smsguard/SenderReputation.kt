/*
 * Sorts a sender string into one SenderKind by checking formats in a fixed order: DLT-style
 * header, numeric shortcode, personal mobile number, else unrecognized. A DLT-shaped sender is
 * split further by looking up its code in the caller's known-good set. Only personal numbers get a
 * body scan for institution names, and the result is a SenderSignal with an explanatory note.
 */
package ai.garmerix.guardian.smsguard

object SenderReputation {

    fun classify(sender: String, body: String, knownGoodDltHeaders: Set<String>): SenderSignal {
        val trimmed = sender.trim()
        // Matching runs on the trimmed sender, so surrounding whitespace never changes the kind,
        // since each regex is anchored at both ends.
        val dltMatch = DLT_HEADER_RE.matchEntire(trimmed)

        val (kind, note) = when {
            dltMatch != null -> {
                // Group 2 is the six characters after the hyphen, uppercased so that 'VM-abc123'
                // looks up 'ABC123'; the known-good set must therefore hold uppercase codes.
                val code = dltMatch.groupValues[2].uppercase()
                if (code in knownGoodDltHeaders) {
                    SenderKind.KNOWN_GOOD_DLT_HEADER to
                        "Sender header '$trimmed' matches this app's bundled known-good header list. " +
                        "Headers can be spoofed, so treat this as a signal, not proof."
                } else {
                    SenderKind.UNKNOWN_DLT_HEADER to
                        "Sender '$trimmed' has the shape of a DLT header but is not on this app's bundled " +
                        "known-good list. That may simply mean the list doesn't cover this sender yet — " +
                        "it is not by itself evidence of fraud."
                }
            }
            // Testing shortcodes before mobiles is harmless because the two can't overlap:
            // shortcodes have 3-7 digits and mobiles at least 10.
            SHORTCODE_RE.matches(trimmed) -> SenderKind.SHORTCODE to
                "Sender '$trimmed' is a short numeric code (common for OTP/service aggregators), not a personal mobile number or a DLT header."
            PERSONAL_MOBILE_RE.matches(trimmed) -> SenderKind.PERSONAL_MOBILE_NUMBER to
                "Sender '$trimmed' is a personal 10-digit mobile number, not a registered DLT header. " +
                "Legitimate banks/government bodies send bulk SMS through DLT headers, not personal numbers."
            else -> SenderKind.UNRECOGNIZED_FORMAT to
                "Sender '$trimmed' does not match a known DLT header, shortcode, or personal mobile-number format."
        }

        // The mismatch flag is set only for personal numbers, so a bank name sent from an unknown
        // header or a shortcode is never flagged here.
        val claimsInstitution = kind == SenderKind.PERSONAL_MOBILE_NUMBER &&
            CLAIMS_INSTITUTION_RE.containsMatchIn(body)
        val finalNote = if (claimsInstitution) {
            "$note Additionally, the message body references a bank/authority name while arriving " +
            "from a personal mobile number — a strong sender/content mismatch."
        } else {
            note
        }

        return SenderSignal(
            rawSender = trimmed,
            kind = kind,
            bodyClaimVsSenderMismatch = claimsInstitution,
            note = finalNote,
            dltEntityCode = dltMatch?.groupValues?.get(2)?.uppercase(),
        )
    }
}
