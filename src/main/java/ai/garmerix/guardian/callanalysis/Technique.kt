package ai.garmerix.guardian.callanalysis

/**
 * Scam-technique taxonomy. A single call can show several of these together
 * (e.g. authority impersonation + fear + OTP harvest).
 */
enum class Technique {
    /** Claims to be bank, police, Trai, courier, tech-support team. */
    AUTHORITY_IMPERSONATION,

    /** Threats of arrest, legal action, blocking SIM, account seizure. */
    FEAR_INDUCTION,

    /** Demands action within a hard deadline ("abhi", "sirf 30 minute"). */
    URGENCY_TIME_PRESSURE,

    /** Asks caller not to tell family / not to tell the bank / alone. */
    ISOLATION,

    /** Claims the account *is* compromised and they need to verify you. */
    VERIFICATION_PRETEXT,

    /** Asks for OTP, CVV, PIN, Aadhaar, PAN, card number. */
    CREDENTIAL_HARVESTING,

    /** Asks for money transfer, UPI, gift card, crypto, recharge. */
    PAYMENT_COERCION,

    /** Asks to install AnyDesk/TeamViewer/QuickSupport or share screen. */
    REMOTE_ACCESS_REQUEST,

    /** Promises a prize, refund, cashback, loan approval in exchange for action. */
    REWARD_LURE,

    /** Pretends to be family/friend in distress asking for urgent money. */
    TRUST_BUILDING,
}
