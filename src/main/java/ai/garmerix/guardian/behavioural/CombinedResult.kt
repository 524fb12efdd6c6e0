package ai.garmerix.guardian.behavioural

import ai.garmerix.guardian.callanalysis.ConversationRiskEngine

/**
 * Holds the final score, its band, and the duration multiplier used to reach that score.
 */
data class CombinedResult(
    val score: Int,
    val band: ConversationRiskEngine.RiskBand,
    /** The duration multiplier applied when producing [score]. */
    val durationMultiplier: Double,
)
