package ai.garmerix.guardian.callanalysis

/** One concept = a named notion with a tier, a technique and match surface forms. */
data class Concept(
    val id: String,
    val tier: Tier,
    val technique: Technique,
    val forms: List<SurfaceForm>,
    /** Kill-chain role(s) this concept belongs to; empty by default. */
    val roles: Set<ScamRole> = emptySet(),
)
