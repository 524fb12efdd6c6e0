package ai.garmerix.guardian.callanalysis

/**
 * A scam-script archetype: the [core] set of concepts that when present together across
 * a call form the signature for one known scam pattern.
 */
data class ScriptArchetypeDef(
    val id: ScamScript,
    val displayName: String,
    val core: Set<String>,
)
