package ai.garmerix.guardian.smsguard

// Buckets used by the flagging logic.
val PRIMARY_CATEGORIES: Set<ScamCategory> = setOf(
    ScamCategory.OTP_REQUEST,
    ScamCategory.AUTHORITY_IMPERSONATION,
    ScamCategory.LOTTERY_PRIZE,
    ScamCategory.FAKE_KYC,
    ScamCategory.LOAN_TRAP,
    ScamCategory.COURIER_PARCEL,
    ScamCategory.REFUND_BAIT,
    ScamCategory.JOB_SCAM,
    ScamCategory.SEXTORTION,
    ScamCategory.BLACKMAIL_THREAT,
    ScamCategory.JOB_SCAM_WHATSAPP_REDIRECT,
    ScamCategory.FOREIGN_NUMBER_INDIA_OFFER
)

/**
 * Kept apart from PRIMARY_CATEGORIES; none of these three appears in both sets.
 */
val SECONDARY_CATEGORIES: Set<ScamCategory> = setOf(
    ScamCategory.PAYMENT_DEMAND,
    ScamCategory.URGENCY_THREAT,
    ScamCategory.WHATSAPP_CONTACT_SHIFT
)

// Negators that, when they end the text just before a matched phrase,
// mark that phrase as negated.
private val NEGATION_WINDOW = Regex(
    """(?:not|never|don'?t|do\s*not|n't|mat)\s*$""",
    RegexOption.IGNORE_CASE
)
/**
 * NEGATION_WINDOW is anchored with $, so a negator must end the checked text; \s* also lets
 * run-together forms like "donot" match.
 */
private const val NEGATION_LOOKBACK_CHARS = 18

// Markers of ordinary transactional messages.
private val TRANSACTIONAL_CONTEXT_RE = Regex(
    """has\s*been\s*credited|credited\s*to\s*your\s*account""" +
        """|debited\s*from|a/c\s*ending|account\s*ending|available\s*balance""" +
        """|\btxn\b|\btransaction\b|\border\b|out\s*for\s*delivery|\bdelivered\b""" +
        """|\binvoice\b|\breceipt\b|\bstatement\b|\bemi\b|\brefund\b""",
    RegexOption.IGNORE_CASE
)

// Synonyms accepted as a code mention.
private const val CODE_SYNONYM_FRAGMENT = """(?:otp|code|pin|verification\s*code)"""

// Code-mention anchor: otp, code, pin or verification code.
private val CODE_MENTION_RE = Regex(
    """(?:otp|code|pin|verification\s*code)""",
    RegexOption.IGNORE_CASE
)

// Phrases that redirect a code to a third party.
private val GENERIC_OTP_REDIRECT_RE: List<Regex> = listOf(
    Regex("""share\s*it\s*with""", RegexOption.IGNORE_CASE),
    Regex("""our\s*executive""", RegexOption.IGNORE_CASE),
    Regex("""our\s*representative""", RegexOption.IGNORE_CASE),
    Regex("""customer\s*care\s*executive""", RegexOption.IGNORE_CASE)
)
