package ai.garmerix.guardian.callanalysis

/**
 * One rule of the scam grammar: a predicate over a [RoleState]. A categorical rule makes the band
 * HIGH on its own; a scoring rule adds [bonus] points.
 */
data class PatternRule(
    val id: String,
    val explanation: String,
    val categorical: Boolean,
    val bonus: Double,
    val matches: (RoleState) -> Boolean,
)
