package ai.garmerix.guardian.callanalysis

/** Human-facing metadata for a [Technique]. */
data class TechniqueDefinition(
    val id: Technique,
    val displayName: String,
    val explanation: String,
)
