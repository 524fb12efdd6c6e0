package ai.garmerix.guardian.sos

/**
 * The false-alarm-retraction equivalent of [SosAlertRequest], referencing the original alert it
 * supersedes by [alertId].
 */
data class SosRetractionRequest(
    val alertId: String,
    val subject: String,
    val body: String,
    val retractedAtMillis: Long,
)
