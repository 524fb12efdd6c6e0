package ai.garmerix.guardian.sos

/**
 * The outbound side of a single SOS send.
 */
interface SosNotificationSender {
    /** Relays [request] to the Nominee. */
    suspend fun sendAlert(request: SosAlertRequest): SosSendResult

    /** Relays [request] — the false-alarm retraction — to the Nominee. */
    suspend fun sendRetraction(request: SosRetractionRequest): SosSendResult
}
