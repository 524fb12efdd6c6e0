/*
 * Holds the four C1 trigger signals under the same names as SosTriggerEngine.evaluate's
 * parameters.
 */
package ai.garmerix.guardian.sos

data class SosTriggerInputBundle(
    val r1TelecomSimCodeInInboxWithCodeRequest: Boolean,
    val r6SpokenDigitsMatchLiveOtp: Boolean,
    val isolationConceptsFired: Set<String>,
    val r5FinancialOtpArrivedDuringCall: Boolean,
)
