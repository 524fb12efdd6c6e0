/*
 * Decides whether a message body looks like a one-time code and, if so, assigns one issuer
 * category. It combines body regexes with the DLT header that SenderReputation extracts from the
 * sender. The public overload loads the known-good header set from ThreatRuleset; the internal one
 * takes that set directly. Checks run in a fixed priority order and the first match returns, so
 * reordering them changes the result for any message that fits several. A code-shaped message that
 * matches nothing still returns UNKNOWN; null means the body is not code-shaped.
 */
package ai.garmerix.guardian.otpcontext

import ai.garmerix.guardian.smsguard.SenderKind
import ai.garmerix.guardian.smsguard.SenderReputation
import ai.garmerix.guardian.smsguard.ThreatRuleset
import android.content.Context

object OtpMessageClassifier {
    /**
     * Used on both sides of OTP_SHAPE_RE, so adding a word here widens what counts as code-shaped.
     */
    private const val CODE_WORD_FRAGMENT = "(?:otp|code|pin|password|verification|upc)"

    // Code-shaped = a 4-8 digit run adjacent to a code-word, either order, within 60 chars.
    private val OTP_SHAPE_RE: Regex = Regex(
        """\b$CODE_WORD_FRAGMENT\b[\s\S]{0,60}?\b\d{4,8}\b|\b\d{4,8}\b[\s\S]{0,60}?\b$CODE_WORD_FRAGMENT\b""",
        RegexOption.IGNORE_CASE,
    )

    // Body-only: TELECOM_SIM never looks at the DLT header.
    private val TELECOM_SIM_RE = Regex(
        """\bupc\b|unique\s*porting\s*code|\bporting\s*code|sim\s*(?:card\s*)?(?:swap|replace(?:ment)?)|\be[\s-]?sim\b\s*(?:activation|profile|qr|reissue)?|duplicate\s*sim|sim\s*(?:card\s*)?reissue""",
        RegexOption.IGNORE_CASE,
    )

    // DLT entity-id headers are sender-supplied provenance, not verified identity.
    // headerVerified only means "this header is in the locally loaded known-good DLT
    // header set".
    private val BANK_TXN_HEADERS = setOf(
        "HDFCBK", "ICICIB", "SBIINB", "AXISBK", "KOTAKB", "PNBSMS", "CANBNK", "BOIIND",
        "YESBNK", "IDFCFB", "RBLBNK", "FEDBNK", "AUBANK", "INDBNK", "UNIONB", "IDBIBK",
        "BOBIBK", "KVBANK", "SBICRD",
    )
    private val UPI_WALLET_HEADERS = setOf("PAYTM", "PHONPE", "MOBIKW")
    private val GOVT_UIDAI_HEADERS = setOf("GOVUID", "UIDAI")
    private val ECOM_DELIVERY_HEADERS = setOf(
        "AMAZON", "FLPKRT", "MYNTRA", "SWIGGY", "ZOMATO", "BLINKT", "ZEPTOO",
    )

    // Amount-or-account-tail: ₹, Rs, INR, "card ending 1234", "a/c xx1234", "account xxxx5678".
    // Used as a guard so a bank-header/card/gateway/ride category is not assigned to an
    // OTP-shaped but otherwise ambiguous message.
    private val AMOUNT_OR_TAIL_RE = Regex(
        """₹|\brs\.?\s?\d|\binr\b|(?:card|a/?c|account)\s*(?:no\.?|number)?\s*(?:ending|xx+)\s*\d{3,4}""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Whole word only, so "cards" does not match.
     */
    private val CARD_WORD_RE = Regex("""\bcard\b""", RegexOption.IGNORE_CASE)
    private val GATEWAY_NAME_RE = Regex(
        """razorpay|payu\b|ccavenue|billdesk|cashfree|instamojo|paypal|\bstripe\b""",
        RegexOption.IGNORE_CASE,
    )

    private val SOCIAL_LOGIN_RE = Regex(
        """whatsapp\s*(?:code|account)|is\s*your\s*whatsapp|instagram\s*code|telegram\s*code|\bg-\d{4,8}\b|facebook\s*code|is\s*your\s*(?:google|fb|ig)\s*(?:code|verification)""",
        RegexOption.IGNORE_CASE,
    )
    private val DELIVERY_WORDS_RE =
        Regex("""\bdeliver(?:y|ed)?\b|out\s*for\s*delivery|\bagent\b|\barriving\b|\border\b""", RegexOption.IGNORE_CASE)
    private val RIDE_WORDS_RE =
        Regex("""\btrip\b|\bride\b|\bdriver\b|\bcab\b|\bpickup\b""", RegexOption.IGNORE_CASE)
    private val BENEFICIARY_WORD_RE = Regex("""beneficiary""", RegexOption.IGNORE_CASE)

    /**
     * evidence is a readable explanation of which rule fired; headerVerified is never true for the
     * body-only categories.
     */
    data class OtpClassification(
        val category: OtpCategory,
        val headerVerified: Boolean,
        val evidence: String,
    )

    /**
     * Loads the ruleset on each call.
     */
    fun classify(context: Context, sender: String, body: String): OtpClassification? =
        classify(sender, body, ThreatRuleset.load(context).knownGoodDltHeaders)

    internal fun classify(sender: String, body: String, knownGoodDltHeaders: Set<String>): OtpClassification? {
        if (body.isBlank() || !OTP_SHAPE_RE.containsMatchIn(body)) return null

        val signal = SenderReputation.classify(sender, body, knownGoodDltHeaders)
        val dltHeader = signal.dltEntityCode

        // 1. TELECOM_SIM (body-only, header never evaluated)
        if (TELECOM_SIM_RE.containsMatchIn(body)) {
            return OtpClassification(
                OtpCategory.TELECOM_SIM,
                headerVerified = false,
                evidence = "Body matched UPC / SIM-port / SIM-replacement / eSIM phrasing " +
                    "(\u00a73.1 \u2014 body-only, header not evaluated for this category).",
            )
        }
        // 2. GOVT_UIDAI
        if (dltHeader != null && dltHeader in GOVT_UIDAI_HEADERS) {
            return OtpClassification(
                OtpCategory.GOVT_UIDAI,
                headerVerified = dltHeader in knownGoodDltHeaders,
                evidence = "DLT header '$dltHeader' matches the UIDAI/government header set.",
            )
        }
        // 3. BANK_TXN (header + amount/account-tail guard)
        if (dltHeader != null && dltHeader in BANK_TXN_HEADERS && AMOUNT_OR_TAIL_RE.containsMatchIn(body)) {
            return OtpClassification(
                OtpCategory.BANK_TXN,
                headerVerified = dltHeader in knownGoodDltHeaders,
                evidence = "DLT header '$dltHeader' matches a bank header, with an amount/account-tail marker in the body.",
            )
        }
        // 4. UPI_WALLET
        if (dltHeader != null && dltHeader in UPI_WALLET_HEADERS) {
            return OtpClassification(
                OtpCategory.UPI_WALLET,
                headerVerified = dltHeader in knownGoodDltHeaders,
                evidence = "DLT header '$dltHeader' matches a UPI/wallet header.",
            )
        }
        // 5. CARD_CNP
        if (CARD_WORD_RE.containsMatchIn(body) && AMOUNT_OR_TAIL_RE.containsMatchIn(body)) {
            return OtpClassification(
                OtpCategory.CARD_CNP,
                headerVerified = false,
                evidence = "Body names a card, with an amount/card-tail marker present.",
            )
        }
        // 6. PAYMENT_GATEWAY
        if (GATEWAY_NAME_RE.containsMatchIn(body) && AMOUNT_OR_TAIL_RE.containsMatchIn(body)) {
            return OtpClassification(
                OtpCategory.PAYMENT_GATEWAY,
                headerVerified = false,
                evidence = "Body names a payment gateway, with an amount marker present.",
            )
        }
        // 7. SOCIAL_LOGIN (short-code / unrecognized-format only)
        val shortCodeOrUnrecognized =
            signal.kind == SenderKind.SHORTCODE || signal.kind == SenderKind.UNRECOGNIZED_FORMAT
        if (shortCodeOrUnrecognized && SOCIAL_LOGIN_RE.containsMatchIn(body)) {
            return OtpClassification(
                OtpCategory.SOCIAL_LOGIN,
                headerVerified = false,
                evidence = "Sender has no DLT header and the body names a social/login platform's verification code.",
            )
        }
        // 8. ECOM_DELIVERY
        if (dltHeader != null && dltHeader in ECOM_DELIVERY_HEADERS && DELIVERY_WORDS_RE.containsMatchIn(body)) {
            return OtpClassification(
                OtpCategory.ECOM_DELIVERY,
                headerVerified = dltHeader in knownGoodDltHeaders,
                evidence = "DLT header '$dltHeader' matches an e-commerce/delivery header, with delivery wording in the body.",
            )
        }
        // 9. RIDE_PIN (no amount/beneficiary terms)
        if (RIDE_WORDS_RE.containsMatchIn(body) &&
            !AMOUNT_OR_TAIL_RE.containsMatchIn(body) && !BENEFICIARY_WORD_RE.containsMatchIn(body)
        ) {
            return OtpClassification(
                OtpCategory.RIDE_PIN,
                headerVerified = false,
                evidence = "Body has ride/trip/driver wording with no amount or beneficiary marker.",
            )
        }
        // 10. UNKNOWN — code-shaped but no category matched; never treated as benign.
        return OtpClassification(
            OtpCategory.UNKNOWN,
            headerVerified = false,
            evidence = "Code-shaped message did not match any known issuer category — logged for corpus growth, never treated as benign.",
        )
    }
}
