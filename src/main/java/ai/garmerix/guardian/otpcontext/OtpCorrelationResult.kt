/*
 * Carries one engine outcome; an R14 downgrade copies it, forcing SUSPICIOUS, clearing
 * apexSosTrigger and appending a reason.
 */
package ai.garmerix.guardian.otpcontext

data class OtpCorrelationResult(
    val verdict: OtpCorrelationVerdict,
    val matchedRule: String,
    val apexSosTrigger: Boolean,
    val reasons: List<String>,
)
