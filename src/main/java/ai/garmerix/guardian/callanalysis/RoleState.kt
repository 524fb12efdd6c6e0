package ai.garmerix.guardian.callanalysis

/**
 * The summary the engine needs from a conversation: which roles have been established, when each
 * first appeared, and whether the demand was repeated or only reported.
 */
data class RoleState(
    val established: Set<ScamRole>,
    /** Turn index at which each role was established; earliest occurrence only. */
    val firstSeen: Map<ScamRole, Int>,
    /** Concepts that support each role. */
    val conceptsByRole: Map<ScamRole, Set<String>>,
    /** The demand was repeated. */
    val repeatedExtraction: Boolean,
    val reportedSpeech: Boolean,
) {
    /**
     * True only for roles already in established; firstSeen and conceptsByRole are not consulted.
     */
    fun has(role: ScamRole) = role in established

    /**
     * False for an empty set. A single established member is enough, which is how the SETUP, LURE
     * and EXTRACTION groups are tested.
     */
    fun hasAny(roles: Set<ScamRole>) = roles.any { it in established }

    /** True when any extraction role has been established. */
    fun hasExtraction(): Boolean = hasAny(ScamRole.EXTRACTION)

    /** Earliest turn at which any role in [roles] appeared (used for the escalation-arc ordering). */
    fun earliest(roles: Set<ScamRole>): Int? = roles.mapNotNull { firstSeen[it] }.minOrNull()
}
