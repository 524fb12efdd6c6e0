package ai.garmerix.guardian.sos

/**
 * Payload describing one SOS alert to a nominee.
 */
data class SosAlertRequest(
    val nomineeEmail: String,
    val nomineeName: String,
    val protectedUserName: String,
    val protectedUserEmail: String?,
    /** Subject line. */
    val subject: String,
    /** Plain-text body. */
    val body: String,
    /** Which rule key fired. */
    val triggerRule: String,
    val firedAtMillis: Long,
)
