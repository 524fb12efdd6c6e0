package ai.garmerix.guardian.callanalysis

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The incremental detection engine.
 *
 * Fed phrase-by-phrase, it matches only against a clipped rolling buffer of the conversation's
 * recent tokens, never the full transcript history.
 */
class ConceptDetectionEngine(private val lexicon: LexiconData) {

    private val index = ConceptIndex(lexicon)
    private val state = EngineState()

    /**
     * Process one finalized phrase. Returns the new concept matches recorded for this phrase.
     * @param atMillis timestamp of the phrase, used for recency decay.
     */
    fun onChunk(text: String, atMillis: Long): List<ConceptMatchEvent> {
        // A blank phrase does not advance the clock used for decay.
        if (text.isBlank()) return emptyList()
        state.currentMillis = atMillis

        // Normalize, then drop filler words so they can't break phrase adjacency. Token order
        // among the kept tokens is preserved for phrase matching.
        val kept = Tokenizer.normalize(text, lexicon.stemMap)
            .filter { it.first !in lexicon.fillerWords }
        // The chunk number advances even when no token is kept, so chunkIndex values in the buffer
        // can have gaps.
        val chunkNumber = state.nextChunkIndex++
        for ((word, stem) in kept) {
            state.buffer.addLast(Tok(word, stem, state.nextTokenIndex++, atMillis, chunkNumber))
        }
        // Bound memory regardless of recent-window size.
        while (state.buffer.size > BUFFER_CAP) state.buffer.removeFirst()
        // A chunk made only of filler words returns here. It still used up a chunk number, but it
        // leaves the script choice and the HIGH streak unchanged.
        if (kept.isEmpty()) return emptyList()

        // The indices used below are local to this window. Only globalIndex is comparable across
        // chunks.
        val window = state.buffer.takeLast(WINDOW_SIZE)
        val matches = mutableListOf<ConceptMatchEvent>()
        if (!state.reportedSpeech) {
            for (i in window.indices) {
                // Once set, reportedSpeech is never cleared, so later chunks skip this scan.
                if (lexicon.reportedSpeechForms.any { index.matchForm(it, window, i) != null }) {
                    state.reportedSpeech = true; break
                }
            }
        }

        val prohibitedSpans = prohibitedRanges(window)
        for (i in window.indices) {
            for (ref in index.candidatesFor(window[i])) {
                val end = index.matchForm(ref.form, window, i) ?: continue
                // An extraction concept may not start or end inside a prohibition span
                // ("do not share your OTP").
                val isExtraction = ref.concept.roles.any { it in ScamRole.EXTRACTION }
                // Here i and end are window indices, and the ranges are built over the same
                // window.
                if (isExtraction && prohibitedSpans.any { i in it || end in it }) continue
                // A negated match is a denial, not a commitment.
                if (isNegated(window, i, end, ref.form)) continue

                val spanEndGlobal = window[end].globalIndex
                val spanned = window.subList(i, end + 1).joinToString(" ") { it.text }
                val event = recordMatch(ref.concept, ref.form, spanEndGlobal, atMillis, spanned)
                if (event != null) {
                    matches += event
                    // Remember where each role this concept fills was first seen.
                    for (role in ref.concept.roles) {
                        // putIfAbsent keeps the first position ever seen for a role. Later matches
                        // never move it.
                        state.roleFirstSeen.putIfAbsent(role, spanEndGlobal)
                    }
                }
            }
        }
        updateNamedScript()
        val beforeBand = riskBand()
        // riskBand() is peak-held, so once it reaches HIGH the streak keeps growing on every later
        // non-empty chunk. Calling it also updates peakBand.
        state.consecutiveHighTicks = if (beforeBand == ConversationRiskEngine.RiskBand.HIGH) state.consecutiveHighTicks + 1 else 0
        return matches
    }

    /**
     * Token spans (within [window]) that are prohibitions: a negation cue directly beside a
     * prohibition verb in the same chunk, in a chunk that holds no conditional cue.
     */
    private fun prohibitedRanges(window: List<Tok>): List<IntRange> {
        if (lexicon.prohibitionVerbs.isEmpty() || lexicon.negationCues.isEmpty()) return emptyList()
        // Chunks containing a conditional cue are never treated as prohibitions.
        val hypotheticalChunks = window.filter { it.text in lexicon.conditionalCues || it.stem in lexicon.conditionalCues }
            .map { it.chunkIndex }.toSet()
        val out = mutableListOf<IntRange>()
        for (i in window.indices) {
            val t = window[i]
            if (t.chunkIndex in hypotheticalChunks) continue
            if (!(t.text in lexicon.negationCues || t.stem in lexicon.negationCues)) continue
            // A prohibition verb in the same chunk, within ±1 of the negation.
            var verbAt: Int? = null
            // The left neighbour is checked first, so it wins when both sides hold a prohibition
            // verb.
            for (j in listOf(i - 1, i + 1)) {
                val u = window.getOrNull(j)
                if (u != null && u.chunkIndex == t.chunkIndex && isProhibitionVerb(u)) { verbAt = j; break }
            }
            if (verbAt == null) continue
            // Extend the span from the verb through the neighbouring non-verb tokens of the chunk.
            var start = verbAt; var end = verbAt
            // The span stops at a chunk boundary or at another prohibition verb. For example, with
            // a verb at 5 and a neighbouring verb at 8 in the same chunk, it can reach at most 7.
            while (start - 1 >= 0 && window[start - 1].chunkIndex == t.chunkIndex && !isProhibitionVerb(window[start - 1])) start--
            while (end + 1 < window.size && window[end + 1].chunkIndex == t.chunkIndex && !isProhibitionVerb(window[end + 1])) end++
            out += start..end
        }
        return out
    }

    private fun isProhibitionVerb(t: Tok): Boolean =
        t.text in lexicon.prohibitionVerbs || t.stem in lexicon.prohibitionVerbs

    /**
     * True if a negation cue sits within one token of the matched span, in the span's own chunks
     * and outside the form's own words, i.e. the speaker is denying rather than committing.
     * A conditional cue there cancels the negation.
     */
    private fun isNegated(window: List<Tok>, start: Int, end: Int, form: SurfaceForm): Boolean {
        if (lexicon.negationCues.isEmpty()) return false
        // A negation counts only inside the match's own chunks.
        val spanChunks = (start..end).map { window[it].chunkIndex }.toSet()
        var negated = false
        for (j in max(0, start - NEGATION_LOOKBEHIND)..min(window.size - 1, end + NEGATION_LOOKAHEAD)) {
            val u = window[j]
            // Without this skip, a form that contains a negation word would count as negating
            // itself.
            if (u.text in form.tokens || u.stem in form.tokens) continue   // the form's own words
            if (u.chunkIndex !in spanChunks) continue
            // A conditional cue anywhere in the scanned range cancels the negation, even if a
            // negation cue came earlier in the loop.
            if (u.text in lexicon.conditionalCues || u.stem in lexicon.conditionalCues) return false
            if (u.text in lexicon.negationCues || u.stem in lexicon.negationCues) {
                // A negation followed by "to" ("nahi to ...") is not a denial.
                val next = window.getOrNull(j + 1)
                // The following token must be in the span's chunks for this exception to apply.
                if (next != null && next.chunkIndex in spanChunks && (next.text == "\u0924\u094b" || next.text == "to")) return false
                negated = true
            }
        }
        return negated
    }

    // ---- role state ----------------------------------------------------------
    fun roleState(): RoleState {
        val observedIds = observedConceptIds()
        val rolesSeen = mutableSetOf<ScamRole>()
        val roleConcepts = HashMap<ScamRole, MutableSet<String>>()
        var confirmedExtraction = false
        for (id in observedIds) {
            val concept = lexicon.conceptsById.getValue(id)
            if (concept.roles.isEmpty()) continue
            rolesSeen.addAll(concept.roles)
            for (role in concept.roles) roleConcepts.getOrPut(role) { mutableSetOf() }.add(id)
            if (concept.roles.any { it in ScamRole.EXTRACTION }) {
                // Extraction counts as confirmed once its concept has been matched at least twice.
                if ((state.evidence[id]?.repeats ?: 0) >= 2) confirmedExtraction = true
            }
        }
        return RoleState(
            rolesSeen,
            state.roleFirstSeen.toMap(),
            roleConcepts.mapValues { it.value.toSet() },
            confirmedExtraction,
            state.reportedSpeech
        )
    }

    fun patternVerdict(): PatternVerdict = ScamPatternEngine.evaluate(roleState())

    private fun recordMatch(concept: Concept, form: SurfaceForm, spanEnd: Int, atMillis: Long, spanned: String): ConceptMatchEvent? {
        val ev = state.evidence.getOrPut(concept.id) { ConceptEvidence() }
        // A span ending at or before the last recorded one is the same overlapping window — skip it.
        // Non-standalone forms additionally require a prior occurrence of the concept.
        if (spanEnd <= ev.lastSpanEnd) return null
        // This check runs after the overlap check, so a non-standalone form seen before any
        // standalone occurrence is dropped and does not count as evidence.
        if (!form.standalone && ev.repeats == 0) return null
        ev.repeats += 1
        ev.lastSpanEnd = spanEnd
        ev.lastMatchMillis = atMillis
        // Collect the distinct phrases this concept was matched with, capped.
        if (spanned !in ev.phrases && ev.phrases.size < MAX_PHRASES_PER_CONCEPT) ev.phrases += spanned
        return ConceptMatchEvent(concept.id, concept.tier, ev.repeats, concept.technique, spanned, ev.phrases.toList())
    }

    fun observedConceptIds(): Set<String> = state.evidence.filterValues { it.repeats > 0 }.keys

    // ---- scoring --------------------------------------------------------------
    /**
     * Weighted score: tier base × repeat multiplier × recency decay per concept, plus synergy,
     * script and pattern bonuses, capped at 100.
     */
    fun computeScore(): ScoreResult {
        val ids = observedConceptIds()
        var score = 0.0
        var hasActiveStrong = false
        val nonWeakPresent = ids.any { lexicon.conceptsById.getValue(it).tier != Tier.WEAK }
        for (id in ids) {
            val c = lexicon.conceptsById.getValue(id)
            val ev = state.evidence.getValue(id)
            if (c.tier == Tier.STRONG) hasActiveStrong = true
            // Weak concepts add to the score only when at least one non-weak concept has been
            // observed.
            if (c.tier == Tier.WEAK && !nonWeakPresent) continue   // weak-only never scores
            // With repeats 1, 2 and 3 the multiplier is 1.0, 1.5 and 2.0. From the third repeat on
            // it stays at 2.0.
            val repeatMult = min(1.0 + REPEAT_STEP * (ev.repeats - 1), REPEAT_CAP_MULTIPLIER)
            val base = c.tier.base
            val distance = state.currentMillis - ev.lastMatchMillis
            // This uses the latest match time of the concept. A match 150000 ms before the current
            // chunk counts at half weight, and one 300000 ms or more before counts at a quarter.
            val recencyMult = when {
                distance < DECAY_FULL_MS -> 1.0
                distance < DECAY_HALF_MS -> 0.5
                else -> 0.25
            }
            score += base * repeatMult * recencyMult
        }
        val strongConceptCount = ids.count { lexicon.conceptsById.getValue(it).tier == Tier.STRONG }
        val synergyBonus = if (strongConceptCount >= 2) STRONG_SYNERGY_BONUS else 0.0
        val scriptBonus = if (state.namedScript != null) SCRIPT_BONUS else 0.0
        // The pattern bonus raises the score; band escalation from patterns goes through
        // patternVerdict() (see [computeBand]).
        val patternBonus = ScamPatternEngine.evaluate(roleState()).bonus
        // The sum is rounded and then capped, so for example 112.4 becomes 100.
        return ScoreResult(min(100, (score + synergyBonus + scriptBonus + patternBonus).roundToInt()), ids.size, hasActiveStrong)
    }

    /** Peak-held score: may escalate, never drops. */
    fun riskScore(): Int {
        val score = computeScore().score
        if (score > state.peakScore) state.peakScore = score
        return state.peakScore
    }

    /** Peak-held band: escalates, never drops. */
    fun riskBand(): ConversationRiskEngine.RiskBand {
        val computed = computeBand()
        if (computed.ordinal > state.peakBand.ordinal) state.peakBand = computed
        return state.peakBand
    }

    private fun computeBand(): ConversationRiskEngine.RiskBand {
        val result = computeScore()
        val ids = observedConceptIds()
        // These categorical rules are checked before the weighted score, so one such concept gives
        // HIGH even when the score is low.
        if (ids.any { it in HIGH_ALONE_CONCEPTS }) return ConversationRiskEngine.RiskBand.HIGH
        if (DIGITAL_ARREST_SIGNATURE_PRIMARY in ids && ids.any { it in DIGITAL_ARREST_SIGNATURE_SECONDARY })
            return ConversationRiskEngine.RiskBand.HIGH
        // Categorical co-presence is skipped when reported speech was detected.
        if (!state.reportedSpeech) for ((anchor, required) in CATEGORICAL_CONCEPT_PAIRS) {
            if (anchor in ids && ids.any { it in required }) return ConversationRiskEngine.RiskBand.HIGH
        }
        if (patternVerdict().categoricalHigh) return ConversationRiskEngine.RiskBand.HIGH
        // All three conditions must hold. A score of 70 from two concepts, or one with no STRONG
        // concept, falls through to MEDIUM.
        if (result.score >= HIGH_THRESHOLD
            && result.distinctConceptCount >= HIGH_MIN_DISTINCT_CONCEPTS && result.hasActiveStrong
        ) return ConversationRiskEngine.RiskBand.HIGH
        if (result.score >= MEDIUM_THRESHOLD) return ConversationRiskEngine.RiskBand.MEDIUM
        return ConversationRiskEngine.RiskBand.LOW
    }

    /** True once the band has been HIGH for at least two consecutive chunks. */
    fun sustainedHigh(): Boolean = state.consecutiveHighTicks >= 2

    // ---- archetype classification (data-driven) -------------------------------
    private fun updateNamedScript() {
        val ids = observedConceptIds()

        data class Candidate(val archetype: ScriptArchetypeDef, val weight: Double)

        fun weightOf(a: ScriptArchetypeDef): Double =
            a.core.intersect(ids).sumOf { lexicon.conceptsById.getValue(it).tier.base.toDouble() }

        val candidates = mutableListOf<Candidate>()
        for (a in lexicon.archetypes) {
            val coreHits = a.core.intersect(ids)
            // Require a STRONG concept among the core hits and >=3 core hits.
            val hasStrong = coreHits.any { lexicon.conceptsById.getValue(it).tier == Tier.STRONG }
            // An archetype's weight is the sum of the tier bases of the core concepts it has hit.
            if (coreHits.size >= SCRIPT_MIN_HIT && hasStrong) candidates.add(Candidate(a, weightOf(a)))
        }
        if (candidates.isEmpty()) return
        // On equal weights, the archetype earlier in the lexicon wins.
        val best = candidates.maxByOrNull { it.weight } ?: return
        val current = state.namedScript
        if (current == null) {
            state.namedScript = best.archetype.id
        } else if (best.archetype.id != current) {
            // namedScript is only ever set from lexicon.archetypes, so this lookup finds a match.
            val currentArchetype = lexicon.archetypes.first { it.id == current }
            val currentWeight = weightOf(currentArchetype)
            // With a margin of 25, a rival weighing 40 replaces a current script weighing 20. One
            // weighing 44 does not replace a current script of 20.
            if (best.weight - currentWeight >= SCRIPT_SWITCH_MARGIN) {
                state.namedScript = best.archetype.id
            }
        }
    }

    /** Suspected script for the UI, with the share of its core concepts observed. Null if none. */
    fun suspectedScript(): ScriptSuspicion? {
        val id = state.namedScript ?: return null
        val a = lexicon.archetypes.firstOrNull { it.id == id } ?: return null
        val ids = observedConceptIds()
        val hits = a.core.intersect(ids).size
        // For example, 3 of 4 core concepts observed gives 0.75.
        val conf = if (a.core.isEmpty()) 0f else hits.toFloat() / a.core.size.toFloat()
        return ScriptSuspicion(id, a.displayName, conf)
    }

    companion object {
        private const val WINDOW_SIZE = 40          // recent-context window for matching
        private const val BUFFER_CAP = 200          // absolute cap on the rolling token buffer
        private const val REPEAT_STEP = 0.5
        private const val REPEAT_CAP_MULTIPLIER = 2.0
        private const val DECAY_FULL_MS = 120_000L  // < 2 min: full weight
        private const val DECAY_HALF_MS = 300_000L  // 2–5 min: half, later: quarter
        private const val STRONG_SYNERGY_BONUS = 16.0
        private const val SCRIPT_BONUS = 15.0
        private const val SCRIPT_SWITCH_MARGIN = 25.0
        private const val SCRIPT_MIN_HIT = 3

        /** Tokens before the matched span searched for a negation cue. */
        private const val NEGATION_LOOKBEHIND = 1

        /** Tokens after the matched span searched for a negation cue. */
        private const val NEGATION_LOOKAHEAD  = 1
        private val HIGH_ALONE_CONCEPTS = setOf(
            "UPI_PIN_INSTRUCTION", "APPROVE_TO_RECEIVE_CLAIM", "CALL_FORWARDING_INSTRUCTION"
        )

        const val MEDIUM_THRESHOLD = 30
        const val HIGH_THRESHOLD = 65

        /** Minimum number of distinct concepts required for HIGH via the weighted score. */
        private const val HIGH_MIN_DISTINCT_CONCEPTS = 3

        // Bounds the per-concept phrase set carried on a match.
        const val MAX_PHRASES_PER_CONCEPT = 5

        /**
         * Digital-arrest composition: the primary concept together with any secondary
         * concept makes the band HIGH.
         */
        private const val DIGITAL_ARREST_SIGNATURE_PRIMARY = "LEA_IDENTITY_CLAIM"
        private val DIGITAL_ARREST_SIGNATURE_SECONDARY = setOf("THREAT_OF_ARREST", "LEGAL_CASE_THREAT")

        /** (anchor -> must-co-occur) pairs that make the band HIGH when both are observed. */
        private val CATEGORICAL_CONCEPT_PAIRS = listOf(
            "INTIMATE_MEDIA_CLAIM" to setOf("EXPOSURE_THREAT")
        )
    }
}
