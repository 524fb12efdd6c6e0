/*
 * Decides whether the C1 SOS trigger fires from four detector signals. It returns which
 * sub-conditions matched and which isolation concepts counted.
 */
package ai.garmerix.guardian.sos

/**
 * Pure, Android-free evaluation of the C1 SOS trigger.
 * Composite: any single sub-condition suffices (OR). No fire when nothing matches.
 */
object SosTriggerEngine {

    /** C1c — minimum distinct isolation concepts. */
    const val ISOLATION_MIN_DISTINCT_CONCEPTS: Int = 2

    fun evaluate(
        r1TelecomSimCodeInInboxWithCodeRequest: Boolean,
        r6SpokenDigitsMatchLiveOtp: Boolean,
        isolationConceptsFired: Set<String>,
        r5FinancialOtpArrivedDuringCall: Boolean,
    ): SosTriggerResult {
        // Only ids listed in ISOLATION_CLUSTER_CONCEPT_IDS count. For example,
        // {"THREAT_OF_ARREST", "SECRECY_ORDER", "OTHER"} yields two distinct concepts, so C1c
        // matches.
        val distinct = isolationConceptsFired intersect ISOLATION_CLUSTER_CONCEPT_IDS
        val isolationOk = distinct.size >= ISOLATION_MIN_DISTINCT_CONCEPTS

        val matched = mutableSetOf<SosTriggerCondition>()
        if (r1TelecomSimCodeInInboxWithCodeRequest) {
            matched.add(SosTriggerCondition.C1A_TELECOM_SIM_CODE_REQUESTED)
        }
        if (r6SpokenDigitsMatchLiveOtp) {
            matched.add(SosTriggerCondition.C1B_SPOKEN_DIGITS_MATCH_LIVE_OTP)
        }
        if (isolationOk) {
            matched.add(SosTriggerCondition.C1C_ISOLATION_CLUSTER)
        }
        // C1d needs just one counted isolation concept alongside R5, fewer than C1c's two. For
        // example, R5 true with {"SECRECY_ORDER"} fires through C1d alone.
        if (r5FinancialOtpArrivedDuringCall && distinct.isNotEmpty()) {
            matched.add(SosTriggerCondition.C1D_OTP_ARRIVED_DURING_CALL_PLUS_ISOLATION)
        }

        return SosTriggerResult(
            fired = matched.isNotEmpty(),
            matchedConditions = matched,
            distinctIsolationConceptsObserved = distinct,
        )
    }
}
