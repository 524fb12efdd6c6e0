package ai.garmerix.guardian.otpcontext

/**
 * Whether a legitimate sender of an OTP message may ask the recipient to call a phone number.
 */
enum class LegitimatePhoneRequest {
    /** A legitimate sender never asks for a call, so a phone number is a red flag. */
    NEVER,

    /** A legitimate sender may include a number to call, so a phone number alone is ambiguous. */
    SOMETIMES;
}
