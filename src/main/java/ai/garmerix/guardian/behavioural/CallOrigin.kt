package ai.garmerix.guardian.behavioural

/**
 * CallOrigin — whether a live telephony call rides the SIM / PSTN
 * carrier stack or an app-layer Voice-over-IP stack.
 */
enum class CallOrigin {
    /** SIM / PSTN. */
    SIM,
    /** App-layer VoIP. */
    VOIP,
    /** Could not be verified. */
    UNKNOWN,
}
