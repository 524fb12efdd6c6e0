package ai.garmerix.guardian.otpcontext

/** The engine's unit of work. */
data class OtpInboxEvent(
    val category: OtpCategory,
    val timestampMillis: Long,
    val source: OtpSource,
    val headerVerified: Boolean,
)
