package ai.garmerix.guardian.otpcontext

/**
 * Coarse classification of an OTP message.
 */
enum class OtpCategory {
    /** Telecom / SIM operator OTP. */
    TELECOM_SIM,

    /** Bank transaction OTP. */
    BANK_TXN,

    /** Card-not-present payment OTP. */
    CARD_CNP,

    /** UPI or wallet OTP. */
    UPI_WALLET,

    /** Payment gateway OTP. */
    PAYMENT_GATEWAY,

    /** Government / UIDAI OTP. */
    GOVT_UIDAI,

    /** Social account login OTP. */
    SOCIAL_LOGIN,

    /** E-commerce delivery OTP. */
    ECOM_DELIVERY,

    /** Ride-share or delivery PIN. */
    RIDE_PIN,

    /** Doesn't match any of the above. */
    UNKNOWN,
}
