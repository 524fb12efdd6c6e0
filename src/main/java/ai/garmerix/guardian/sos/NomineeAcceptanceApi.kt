package ai.garmerix.guardian.sos

/**
 * Client-side interface for the nominee acceptance handshake.
 */
interface NomineeAcceptanceApi {

    /**
     * Sends an acceptance invite for [nomineeId] to [nomineeEmail].
     *
     * @param nomineeId Identifier of this nominee.
     * @param nomineeName Display name of the nominee.
     * @param nomineeEmail Email address the invite is sent to.
     * @param protectedUserName Protected user's display name.
     * @return `true` if the invite request succeeded.
     */
    suspend fun sendInvite(
        nomineeId: String,
        nomineeName: String,
        nomineeEmail: String,
        protectedUserName: String,
    ): Boolean

    /**
     * Checks whether acceptance has been recorded for [nomineeId].
     *
     * @return The epoch-millis timestamp of acceptance, or `null` if the
     * nominee has not yet confirmed.
     */
    suspend fun checkAccepted(nomineeId: String): Long?
}
