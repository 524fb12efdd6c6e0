/*
 * Names the fixed set of scam categories, covering credential and payment requests, threats,
 * impersonation, prize, loan, parcel and job lures.
 */
package ai.garmerix.guardian.smsguard

enum class ScamCategory {
    OTP_REQUEST,
    PAYMENT_DEMAND,
    URGENCY_THREAT,
    AUTHORITY_IMPERSONATION,
    LOTTERY_PRIZE,
    FAKE_KYC,
    LOAN_TRAP,
    COURIER_PARCEL,
    REFUND_BAIT,
    JOB_SCAM,
    SEXTORTION,
    BLACKMAIL_THREAT,
    JOB_OFFER_LANGUAGE,
    SALARY_BAIT,
    WHATSAPP_CONTACT_SHIFT,
    JOB_SCAM_WHATSAPP_REDIRECT,
    FOREIGN_NUMBER_INDIA_OFFER,
}
