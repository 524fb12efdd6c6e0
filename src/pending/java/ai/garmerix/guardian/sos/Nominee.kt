package ai.garmerix.guardian.sos

/**
 * Timestamps are epoch millis; null means that step has not happened yet.
 */
data class Nominee(
    val id: String,
    val name: String,
    val phoneE164: String,
    val email: String,
    val userConsentGivenAtMillis: Long? = null,
    val lastReconfirmedAtMillis: Long? = null,
    /**
     * Timestamp (epoch millis) at which the nominee confirmed acceptance.
     * `null` means the nominee has not yet accepted.
     */
    val nomineeAcceptedAtMillis: Long? = null,
)
