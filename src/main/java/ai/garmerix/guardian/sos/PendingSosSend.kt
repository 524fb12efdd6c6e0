package ai.garmerix.guardian.sos

/**
 * One queued SOS alert payload together with its retry bookkeeping.
 */
data class PendingSosSend(
    val request: SosAlertRequest,
    val enqueuedAtMillis: Long,
    /** How many delivery attempts have been made so far. */
    val attempts: Int,
    val nextAttemptAtMillis: Long,
)
