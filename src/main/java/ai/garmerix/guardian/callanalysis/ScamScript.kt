package ai.garmerix.guardian.callanalysis

/**
 * The bundled library of known scam-script archetypes.
 */
enum class ScamScript {
    /**
     * These entries are the ids that ScriptArchetypeDef.id and ScriptSuspicion.script refer to.
     */
    DIGITAL_ARREST,
    KYC_UPDATE,
    PARCEL_CUSTOMS,
    PRIZE_LOTTERY_REFUND,
    TECH_SUPPORT,
    JOB_OFFER,
    INVESTMENT_TRADING,
    UTILITY_DISCONNECTION,
    LOAN_APPROVAL_FEE,
    FAMILY_EMERGENCY,
}
