package ai.garmerix.guardian.sos

/**
 * What finally happened to a fired SOS, as recorded in an evidence entry.
 */
enum class SosEvidenceOutcome {
    /**
     * The store also falls back to this when a saved outcome name does not parse.
     */
    NOT_TRIGGERED,

    BLOCKED_BY_VETO,

    BLOCKED_AWAITING_USER_WARNING,

    /** The user cancelled within the send window. */
    CANCELLED_BY_USER,

    /** The user snoozed this call within the send window. */
    SNOOZED_BY_USER,

    BLOCKED_BY_RATE_LIMIT,

    NO_ARMED_NOMINEE,

    SENT,

    SEND_FAILED,

    RETRACTED
}
