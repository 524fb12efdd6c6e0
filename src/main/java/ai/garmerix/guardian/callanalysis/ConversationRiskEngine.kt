package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.behavioural.BehaviouralScoreCombiner
import ai.garmerix.guardian.behavioural.CallContextSnapshot
import ai.garmerix.guardian.otpcontext.OtpCorrelationResult
import ai.garmerix.guardian.otpcontext.OtpCorrelationVerdict

/**
 * Facade over [ConceptDetectionEngine]: fed raw speech chunks, each passed as one [onText]
 * call with a capture-time millisecond timestamp. Records every accepted match as a
 * [TechniqueHit] and exposes the engine's scores, plus a [combinedResult] that adds the
 * call-duration and OTP terms via [BehaviouralScoreCombiner].
 *
 * Every method takes its own lock, so concurrent callers share one consistent view of the
 * core engine and the hit list.
 */
class ConversationRiskEngine(lexicon: LexiconData) {

    private val lock = Any()

    private val core = ConceptDetectionEngine(lexicon)
    private val hits = mutableListOf<TechniqueHit>()

    /**
     * The default timestamp is when this method runs, not when the speech was captured; pass the
     * capture time when chunks arrive late.
     */
    fun onText(text: String, atMillis: Long = System.currentTimeMillis()): ChunkOutcome {
        // Blank chunks return before taking the lock, so they neither advance the core engine nor
        // add hits.
        if (text.isBlank()) return ChunkOutcome(emptyList(), emptyList(), emptyList())
        return synchronized(lock) {
            val conceptMatches = core.onChunk(text, atMillis)
            val newTechniques = mutableListOf<Technique>()
            val newPhrases = mutableListOf<String>()
            for (m in conceptMatches) {
                // Every match is stored, including repeats of a technique already seen, so the hit
                // list grows for the life of the engine.
                hits.add(
                    TechniqueHit(
                        technique = m.technique,
                        atMillis = atMillis,
                        phrase = m.phrase,
                        matchedPhrases = m.matchedPhrases,
                    )
                )
                newTechniques.add(m.technique)
                newPhrases.add(m.phrase)
            }
            // Techniques and phrases are deduplicated per chunk in first-seen order, while
            // conceptMatches keeps every event as returned.
            ChunkOutcome(
                newTechniques.distinct(),
                newPhrases.distinct(),
                conceptMatches = conceptMatches,
            )
        }
    }

    /** Raw conversation-only score from [ConceptDetectionEngine]; [combinedResult] adds the
     *  duration and OTP terms on top of it. */
    fun riskScore(): Int = synchronized(lock) { core.riskScore() }

    fun riskBand(): RiskBand = synchronized(lock) { core.riskBand() }

    /** Thin passthrough to [ConceptDetectionEngine.computeScore]; see [ScoreResult]. */
    fun scoreResult(): ScoreResult = synchronized(lock) { core.computeScore() }

    fun suspectedScript(): ScriptSuspicion? = synchronized(lock) { core.suspectedScript() }

    fun sustainedHigh(): Boolean = synchronized(lock) { core.sustainedHigh() }

    /**
     * Returns a copy, so later chunks do not change a list already handed out.
     */
    val allHits: List<TechniqueHit>
        get() = synchronized(lock) { hits.toList() }

    /**
     * distinct keeps each technique at its first detection's position.
     */
    val distinctTechniques: List<Technique>
        get() = synchronized(lock) { hits.map { it.technique }.distinct() }

    fun observedConceptIds(): Set<String> =
        synchronized(lock) { core.observedConceptIds() }

    /**
     * Combined score via [BehaviouralScoreCombiner] (conversation + call duration + OTP
     * signal). The duration term only counts while [behaviouralSnapshot] reports an active
     * call.
     *
     * When [otpCorrelation] is [OtpCorrelationVerdict.LIKELY_LEGITIMATE], the score is capped
     * at [OTP_SUPPRESSED_CEILING] and the band is [RiskBand.LOW].
     */
    fun combinedResult(
        nowMillis: Long,
        behaviouralSnapshot: CallContextSnapshot? = null,
        otpCorrelation: OtpCorrelationResult? = null,
    ): CombinedRiskResult = synchronized(lock) {
        // Taken under the same lock as the rest, so score, concept count and the strong flag all
        // come from one engine state.
        val conversation = core.computeScore()
        // A null snapshot or an inactive call contributes zero duration.
        val callDurationMs =
            behaviouralSnapshot
                ?.takeIf { it.callActive }
                ?.durationMillisAt(nowMillis)
                ?: 0L
        val otpTriggerPoints = otpTriggerPoints(otpCorrelation)
        val combined = BehaviouralScoreCombiner.combine(
            conversation.score,
            callDurationMs,
            otpTriggerPoints,
            conversation.distinctConceptCount,
            conversation.hasActiveStrong,
        )
        // The override runs after combining, so lexicalScore and durationMultiplier still reflect
        // the uncapped computation; a combined 80, for example, becomes 29 with band LOW.
        if (otpCorrelation?.verdict == OtpCorrelationVerdict.LIKELY_LEGITIMATE) {
            val cappedScore = combined.score.coerceAtMost(OTP_SUPPRESSED_CEILING)
            CombinedRiskResult(
                score = cappedScore,
                band = RiskBand.LOW,
                lexicalScore = conversation.score,
                durationMultiplier = combined.durationMultiplier,
                otpSuppressed = true,
            )
        } else {
            CombinedRiskResult(
                score = combined.score,
                band = combined.band,
                lexicalScore = conversation.score,
                durationMultiplier = combined.durationMultiplier,
                otpSuppressed = false,
            )
        }
    }

    /**
     * Only a STRONG_SCAM verdict adds points; every other verdict, and a null result, adds
     * nothing.
     */
    private fun otpTriggerPoints(otp: OtpCorrelationResult?): Double = when {
        otp == null -> 0.0
        otp.verdict != OtpCorrelationVerdict.STRONG_SCAM -> 0.0
        otp.apexSosTrigger -> OTP_APEX_TRIGGER_POINTS
        else -> OTP_STRONG_SCAM_TRIGGER_POINTS
    }

    /**
     * @property matchedTechniques Distinct Techniques that fired on THIS chunk.
     * @property matchedPhrases Distinct phrases of the matches this chunk produced.
     * @property conceptMatches Concept-level match events this chunk produced. Defaults to
     *  empty. */
    data class ChunkOutcome(
        val matchedTechniques: List<Technique>,
        val matchedPhrases: List<String>,
        val conceptMatches: List<ConceptMatchEvent> = emptyList(),
    )

    /**
     * Combined score and band, plus the combiner's own contributors.
     *
     * @property score [BehaviouralScoreCombiner.combine]'s output, or that output capped to
     *   [OTP_SUPPRESSED_CEILING] when the OTP override applies.
     * @property band See [RiskBand] - [RiskBand.LOW] on the override path.
     * @property lexicalScore Raw conversation-only score, before [BehaviouralScoreCombiner]
     *   applies any multiplier.
     * @property durationMultiplier The combiner's own multiplier for this tick.
     * @property otpSuppressed true when the OTP verdict is
     *   [OtpCorrelationVerdict.LIKELY_LEGITIMATE] and the cap was applied.
     */
    data class CombinedRiskResult(
        val score: Int,
        val band: RiskBand,
        val lexicalScore: Int,
        val durationMultiplier: Double,
        val otpSuppressed: Boolean,
    )

    enum class RiskBand { LOW, MEDIUM, HIGH }

    /** A single technique detection from one chunk, with the phrases its match carried. */
    data class TechniqueHit(
        val technique: Technique,
        val atMillis: Long,
        val phrase: String,
        val matchedPhrases: List<String>,
    )

    companion object {
        const val HIGH_THRESHOLD = 65
        /**
         * OTP_SUPPRESSED_CEILING is 29, one below this value, so a capped score stays below the
         * medium threshold.
         */
        const val MEDIUM_THRESHOLD = 30

        /** Trigger points for a strong-scam OTP verdict with
         *  [OtpCorrelationResult.apexSosTrigger] set. */
        const val OTP_APEX_TRIGGER_POINTS = 55.0

        const val OTP_STRONG_SCAM_TRIGGER_POINTS = 35.0

        /** Score ceiling when the OTP verdict is [OtpCorrelationVerdict.LIKELY_LEGITIMATE]. */
        const val OTP_SUPPRESSED_CEILING = 29
    }
}
