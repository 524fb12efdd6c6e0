package ai.garmerix.guardian.behavioural

/**
 * CallDirection — whether the live call is one the user RECEIVED
 * (inbound) or one the user PLACED (outbound).
 *
 * Direction is inferred from the telephony state preceding OFFHOOK
 * (see [CallDirectionInference]).
 */
enum class CallDirection {
    /** The user received the call. */
    INBOUND,
    /** The user placed the call. */
    OUTBOUND,
    /** Could not be determined. */
    UNKNOWN,
}
