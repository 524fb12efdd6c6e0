package ai.garmerix.guardian.sos

/** Sub-conditions of the C1 SOS trigger rule. */
enum class SosTriggerCondition {
    /**
     * Several can match at once, and the engine reports every match.
     */
    C1A_TELECOM_SIM_CODE_REQUESTED,
    C1B_SPOKEN_DIGITS_MATCH_LIVE_OTP,
    C1C_ISOLATION_CLUSTER,
    C1D_OTP_ARRIVED_DURING_CALL_PLUS_ISOLATION,
}
