package ai.garmerix.guardian.callanalysis

/** What [ScamPatternEngine.evaluate] found: summed bonus, categorical flag, matched rules. */
data class PatternVerdict(
    val bonus: Double,
    val categoricalHigh: Boolean,
    val ruleIds: List<String>,
    val explanations: List<String>,
)
