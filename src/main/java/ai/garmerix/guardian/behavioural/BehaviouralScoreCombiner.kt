package ai.garmerix.guardian.behavioural

import ai.garmerix.guardian.callanalysis.ConversationRiskEngine
import kotlin.math.roundToInt

/**
 * Pure‑function re‑banding that applies [DurationMultiplier] and optional
 * non‑lexical trigger points to an existing lexical score.
 *
 * This object only adjusts the final 0–100 score and re‑checks the HIGH
 * transition conditions; it never re‑runs the lexical scorer.
 */
object BehaviouralScoreCombiner {

    /**
     * With fewer than 3 distinct concepts, the band is capped at MEDIUM whatever the score.
     */
    private const val HIGH_MIN_DISTINCT_CONCEPTS = 3

    /**
     * Apply the [DurationMultiplier] factor and [nonLexicalTriggerPoints] on top of
     * [lexicalScore], then derive the risk band.
     *
     * @param lexicalScore         lexical 0–100 score
     * @param durationMillis       elapsed call duration in milliseconds
     * @param nonLexicalTriggerPoints additional non‑lexical points
     * @param distinctConceptCount number of distinct concepts matched
     * @param hasActiveStrong      whether an active strong signal was found
     */
    fun combine(
        lexicalScore: Int,
        durationMillis: Long,
        nonLexicalTriggerPoints: Double = 0.0,
        distinctConceptCount: Int,
        hasActiveStrong: Boolean,
    ): CombinedResult {
        val multiplier = DurationMultiplier.multiplierFor(durationMillis)
        // Non-lexical points are added after the multiplier, so duration does not scale them.
        val raw = lexicalScore * multiplier + nonLexicalTriggerPoints
        // For example, 50 × 1.2 + 3.5 = 63.5 rounds to 64, then the result is clamped to 0–100.
        val final = raw.roundToInt().coerceIn(0, 100)

        // HIGH needs score ≥ 65, enough distinct concepts and an active strong signal.
        val band = when {
            // A score of 65 or more that fails the concept or strong checks falls through to
            // MEDIUM.
            final >= 65 &&
                    distinctConceptCount >= HIGH_MIN_DISTINCT_CONCEPTS &&
                    hasActiveStrong -> ConversationRiskEngine.RiskBand.HIGH
            final >= 30 -> ConversationRiskEngine.RiskBand.MEDIUM
            else -> ConversationRiskEngine.RiskBand.LOW
        }

        return CombinedResult(
            score = final,
            band = band,
            durationMultiplier = multiplier,
        )
    }
}
