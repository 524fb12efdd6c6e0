package ai.garmerix.guardian.smsguard

/** What kind of sender identifier the SMS came from. */
enum class SenderKind {
    /** Matches the DLT header FORMAT *and* is on the bundled known-good list. */
    KNOWN_GOOD_DLT_HEADER,

    /** Looks like a DLT header (2-letter prefix + 6 char) but is NOT on the bundled list — not necessarily fraudulent, the list just doesn't cover it yet. */
    UNKNOWN_DLT_HEADER,

    /** A raw 10-digit personal mobile number — not a registered DLT header. */
    PERSONAL_MOBILE_NUMBER,

    /** A short 3-7 digit shortcode (common for OTP/service aggregators). */
    SHORTCODE,

    /** Doesn't match any recognized format. */
    UNRECOGNIZED_FORMAT,
}
