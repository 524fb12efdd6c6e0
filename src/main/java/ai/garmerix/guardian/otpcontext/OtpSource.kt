/*
 * Identifies where an OTP event was seen; persisted by name.
 */
package ai.garmerix.guardian.otpcontext

enum class OtpSource {
    SMS,
    WHATSAPP_NOTIFICATION,
}
