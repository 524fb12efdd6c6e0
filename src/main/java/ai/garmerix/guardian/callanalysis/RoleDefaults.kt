package ai.garmerix.guardian.callanalysis

/**
 * Default scam roles per technique label; callers may override them per concept id.
 */
object RoleDefaults {
    /**
     * Each technique maps to exactly one role. A technique missing from this map gets an empty set
     * from rolesFor unless it is overridden. An override mapped to an empty set still replaces the
     * default, since only a missing key falls through.
     */
    val BY_TECHNIQUE: Map<Technique, Set<ScamRole>> = mapOf(
        Technique.AUTHORITY_IMPERSONATION to setOf(ScamRole.IDENTITY),
        Technique.FEAR_INDUCTION to setOf(ScamRole.FEAR),
        Technique.REWARD_LURE to setOf(ScamRole.GREED),
        Technique.VERIFICATION_PRETEXT to setOf(ScamRole.PRETEXT),
        Technique.CREDENTIAL_HARVESTING to setOf(ScamRole.EXTRACTION_CREDENTIAL),
        Technique.PAYMENT_COERCION to setOf(ScamRole.EXTRACTION_MONEY),
        Technique.REMOTE_ACCESS_REQUEST to setOf(ScamRole.EXTRACTION_DEVICE),
        Technique.ISOLATION to setOf(ScamRole.CONTROL),
        Technique.URGENCY_TIME_PRESSURE to setOf(ScamRole.URGENCY),
        Technique.TRUST_BUILDING to setOf(ScamRole.TRUST),
    )

    /**
     * Roles for [concept]: an entry in [overrides] keyed by the concept id wins, else the
     * [BY_TECHNIQUE] default for its technique, else an empty set.
     */
    fun rolesFor(concept: Concept, overrides: Map<String, Set<ScamRole>>): Set<ScamRole> =
        overrides[concept.id] ?: BY_TECHNIQUE[concept.technique] ?: emptySet()
}
