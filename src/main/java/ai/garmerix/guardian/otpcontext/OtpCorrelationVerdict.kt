package ai.garmerix.guardian.otpcontext

/** Verdict produced by [OtpCorrelationEngine]. */
enum class OtpCorrelationVerdict {
    /**
     * R14 downgrades only STRONG_SCAM and LIKELY_LEGITIMATE, to SUSPICIOUS.
     */
    STRONG_SCAM,
    SUSPICIOUS,
    LIKELY_LEGITIMATE,
    INCONCLUSIVE,
}
