@file:JvmName("OtpCategoryKt")

package ai.garmerix.guardian.otpcontext

/** Whether a legitimate sender of this OTP category may ask the recipient to call a phone number. */
val OtpCategory.legitimatePhoneRequest: LegitimatePhoneRequest
    get() = when (this) {
        // No else branch, so a new OtpCategory must be placed here before it compiles; UNKNOWN
        // gets SOMETIMES, not NEVER.
        OtpCategory.ECOM_DELIVERY,
        OtpCategory.RIDE_PIN,
        OtpCategory.UNKNOWN,
        -> LegitimatePhoneRequest.SOMETIMES

        OtpCategory.BANK_TXN,
        OtpCategory.SOCIAL_LOGIN,
        OtpCategory.CARD_CNP,
        OtpCategory.UPI_WALLET,
        OtpCategory.GOVT_UIDAI,
        OtpCategory.TELECOM_SIM,
        OtpCategory.PAYMENT_GATEWAY,
        -> LegitimatePhoneRequest.NEVER
    }
