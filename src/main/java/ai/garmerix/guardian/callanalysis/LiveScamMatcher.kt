package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.behavioural.BehaviouralCallContext
import ai.garmerix.guardian.behavioural.CallContextSnapshot
import ai.garmerix.guardian.behavioural.Signal
import ai.garmerix.guardian.notify.GarmerixNotifier
import ai.garmerix.guardian.otpcontext.OtpCorrelationEngine
import ai.garmerix.guardian.otpcontext.OtpCorrelationResult
import ai.garmerix.guardian.otpcontext.OtpInboxTracker
import ai.garmerix.guardian.otpcontext.TranscriptSignals
import ai.garmerix.guardian.sos.SosOrchestrator
import ai.garmerix.guardian.sos.SosSignalAdapter

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Real-time scam detector that watches the live call transcription.
 *
 * Each chunk is fed to [ConversationRiskEngine]'s concept layer. Alongside it, this wrapper
 * watches for credential-request, law-enforcement, isolation and refund/fee/QR concepts,
 * correlates them with recent inbox OTPs via [OtpCorrelationEngine], and forwards the
 * evidence to the SOS orchestrator. A warning notification fires once, when the call
 * reaches a sustained HIGH risk band.
 */
class LiveScamMatcher(private val context: Context) {

    data class ChunkResult(
        val text: String,
        /** Techniques matched on this chunk. */
        val matchedTechniques: List<Technique>,
        /** Phrases matched on this chunk. */
        val matchedPhrases: List<String>,
    )

    private val engine = ConversationRiskEngine(sharedLexicon(context))
    // Telemetry de-dup: each concept is reported once per scan, not every chunk.
    private val firedConceptIds = mutableSetOf<String>()

    // Created on first use; null when the orchestrator cannot be built.
    private val sosOrchestrator: SosOrchestrator? by lazy {
        /**
         * lazy caches the outcome, including null. A construction failure is logged once and not
         * retried for this instance.
         */
        runCatching { SosOrchestrator(context) }
            .onFailure { error ->
                Log.w(TAG, "[LiveScamMatcher] SOS orchestrator unavailable (non-fatal)", error)
            }
            .getOrNull()
    }
    /**
     * One id per matcher instance. Every evidence update, tick and warning-shown call from this
     * instance uses it.
     */
    private val sosCallId: Long = System.identityHashCode(this).toLong()

    private var lastEmittedScore: Int? = null
    private var lastEmittedBand: ConversationRiskEngine.RiskBand? = null
    private var lastEmittedDistinct: Int? = null
    private var lastEmittedHasStrong: Boolean? = null

    /** When a code-request concept was first heard on this call, or null if not yet. */
    @Volatile
    private var codeRequestHeardAtMillis: Long? = null

    /** Set once the call escalates to a sustained HIGH risk band. */
    @Volatile
    var didEscalate: Boolean = false
        private set

    /**
     * Last OTP correlation result, or null until a code request has been heard
     * (or when correlation failed).
     */
    @Volatile
    private var lastOtpCorrelation: OtpCorrelationResult? = null

    val detectedTechniques: List<ConversationRiskEngine.TechniqueHit>
        get() = engine.allHits

    val riskScore: Int
        get() = combinedNow().score

    val riskBand: ConversationRiskEngine.RiskBand
        get() = combinedNow().band

    val suspectedScript: ScriptSuspicion?
        get() = engine.suspectedScript()

    val allMatchedPhrases: List<String>
        get() = engine.allHits.map { it.phrase }.distinct()

    /**
     * Each property read recomputes with the current time. Reading riskScore and then riskBand can
     * reflect two different moments.
     */
    private fun combinedNow(): ConversationRiskEngine.CombinedRiskResult =
        engine.combinedResult(
            System.currentTimeMillis(),
            BehaviouralCallContext.snapshot.value,
            lastOtpCorrelation,
        )

    /**
     * Feed one transcription chunk. Returns the techniques + phrases matched on it, and
     * fires the warning the first time the call reaches a sustained HIGH band.
     */
    fun onChunk(text: String): ChunkResult {
        if (text.isBlank()) return ChunkResult(text, emptyList(), emptyList())
        val now = System.currentTimeMillis()

        val lexicalOutcome = engine.onText(text, now)
        // Coverage telemetry: each concept is reported once per scan (de-dup by id).
        for (occurrence in lexicalOutcome.conceptMatches) {
            // Diagnostic: which concept/tier/repeats fired on this chunk, plus the score +
            // band after it was applied.
            Log.i(
                TAG,
                "[Engine] concept=${occurrence.conceptId} tier=${occurrence.tier} " +
                    "repeats=${occurrence.repeats} score=${engine.riskScore()} band=${engine.riskBand()}",
            )
            // Set.add returns false for an id already reported in this scan, which suppresses the
            // duplicate event.
            if (firedConceptIds.add(occurrence.conceptId)) {
                DetectionTelemetry.emit(
                    "concept.fired",
                    "id" to occurrence.conceptId,
                    "tier" to occurrence.tier.name,
                )
            }
        }
        if (lexicalOutcome.matchedTechniques.isNotEmpty()) {
            // Diagnostic: per-chunk technique/phrase matches + cumulative
            // score/band/distinct-technique state.
            Log.i(
                TAG,
                "[LiveScamMatcher] matched techniques=${lexicalOutcome.matchedTechniques} " +
                    "phrases=${lexicalOutcome.matchedPhrases}",
            )
            Log.i(
                TAG,
                "[LiveScamMatcher] score=${engine.riskScore()} band=${engine.riskBand()} " +
                    "distinctTechniques=${engine.distinctTechniques}",
            )
        }

        // Runs before the combined result is computed, so this chunk's OTP correlation feeds the
        // escalation check below.
        updateOtpCorrelation(now)

        // Emit the cumulative score whenever it, the band, the distinct-technique count or the
        // strong flag changes since the last emit (de-duplicated).
        val scoreResult = engine.scoreResult()
        val band = engine.riskBand()
        val distinct = engine.distinctTechniques.size
        // The null check makes the first non-blank chunk always emit.
        if (lastEmittedScore == null ||
            scoreResult.score != lastEmittedScore ||
            band != lastEmittedBand ||
            distinct != lastEmittedDistinct ||
            scoreResult.hasActiveStrong != lastEmittedHasStrong
        ) {
            lastEmittedScore = scoreResult.score
            lastEmittedBand = band
            lastEmittedDistinct = distinct
            lastEmittedHasStrong = scoreResult.hasActiveStrong
            DetectionTelemetry.emit(
                "score.update",
                "score" to scoreResult.score.toString(),
                "band" to band.name,
                "distinct" to distinct.toString(),
                "hasStrong" to scoreResult.hasActiveStrong.toString(),
            )
        }

        val combined = engine.combinedResult(
            now,
            BehaviouralCallContext.snapshot.value,
            lastOtpCorrelation,
        )
        // HIGH sustained over consecutive ticks.
        consecutiveHighTicks =
            if (combined.band == ConversationRiskEngine.RiskBand.HIGH) consecutiveHighTicks + 1 else 0
        // Escalates on either the engine's own sustained-HIGH check or two HIGH combined results
        // in a row. The didEscalate guard keeps the warning to one per matcher.
        if (!didEscalate && (engine.sustainedHigh() || consecutiveHighTicks >= 2)) {
            // Set before the warning is built, so a failing notification never retries on later
            // chunks.
            didEscalate = true
            DetectionTelemetry.emit("escalated.high")
            Log.i(
                TAG,
                "[LiveScamMatcher] ESCALATING — sustained HIGH (lexical=${engine.sustainedHigh()} " +
                    "combined=${consecutiveHighTicks >= 2}, combinedScore=${combined.score} " +
                    "otpSuppressed=${combined.otpSuppressed}), techniques observed: ${engine.distinctTechniques}",
            )
            fireWarning()
        }

        return ChunkResult(text, lexicalOutcome.matchedTechniques, lexicalOutcome.matchedPhrases)
    }

    /**
     * Counts non-blank chunks only, since blank ones return early. Any non-HIGH combined band
     * resets it to zero.
     */
    private var consecutiveHighTicks = 0

    private fun updateOtpCorrelation(nowMillis: Long) {
        val observed = engine.observedConceptIds()
        // Records only the first time a code-request concept is observed. Later chunks keep that
        // original timestamp for correlation.
        if (codeRequestHeardAtMillis == null &&
            CODE_REQUEST_CONCEPT_IDS.any(observed::contains)
        ) {
            codeRequestHeardAtMillis = nowMillis
        }
        // Until a code request is heard, lastOtpCorrelation stays null and the SOS orchestrator
        // gets no evidence.
        val requestedAt = codeRequestHeardAtMillis ?: return
        val signals = TranscriptSignals(
            RIDE_HAILING_CONCEPT_ID in observed,
            LEA_CONCEPT_IDS.any(observed::contains),
            false,
            callerNumberUnknown(BehaviouralCallContext.snapshot.value),
            ISOLATION_CONCEPT_IDS.any(observed::contains),
            REFUND_FEE_QR_CONCEPT_IDS.any(observed::contains),
        )
        // An inbox read failure is treated as no recent OTPs, so correlation still runs.
        val inbox = runCatching {
            OtpInboxTracker.recent(context, nowMillis)
        }.onFailure { error ->
            Log.w(TAG, "[LiveScamMatcher] OtpInboxTracker.recent failed", error)
        }.getOrDefault(emptyList())
        // A failed correlation replaces any earlier result with null, not the last good value.
        lastOtpCorrelation = runCatching {
            OtpCorrelationEngine.correlate(
                signals,
                requestedAt,
                nowMillis,
                true,
                false,
                inbox,
            )
        }.onFailure { error ->
            Log.w(TAG, "[LiveScamMatcher] OtpCorrelationEngine.correlate failed", error)
        }.getOrNull()
        notifySosOfEvidence(observed, nowMillis)
    }

    private fun notifySosOfEvidence(observed: Set<String>, nowMillis: Long) {
        runCatching {
            // Leaves only the runCatching block. With no orchestrator, neither the evidence update
            // nor the tick happens.
            val orchestrator = sosOrchestrator ?: return@runCatching
            orchestrator.onEvidenceUpdated(
                sosCallId,
                SosSignalAdapter.buildTriggerInput(
                    lastOtpCorrelation,
                    observed.filter { it in ai.garmerix.guardian.sos.ISOLATION_CLUSTER_CONCEPT_IDS }.toSet(),
                ),
                { SosSignalAdapter.buildVetoInputFromLiveSnapshot(context) },
                nowMillis,
            )
            // The cancel window holds its countdown while the app is open in the foreground.
            if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                orchestrator.onAppOpened(sosCallId, nowMillis)
            } else {
                orchestrator.onAppClosed(sosCallId, nowMillis)
            }
            orchestrator.tick(sosCallId, nowMillis)
        }.onFailure { error ->
            Log.w(TAG, "[LiveScamMatcher] SOS evaluation failed (non-fatal)", error)
        }
    }

    fun notifySosWarningShown(nowMillis: Long = System.currentTimeMillis()) {
        runCatching {
            sosOrchestrator?.onWarningShown(sosCallId, nowMillis)
        }.onFailure { error ->
            Log.w(TAG, "[LiveScamMatcher] notifySosWarningShown failed (non-fatal)", error)
        }
    }

    /**
     * The caller counts as unknown only when not in contacts and with no dialled-out or inbound
     * history. Missing contacts data and unavailable history both count as absent.
     */
    private fun callerNumberUnknown(snapshot: CallContextSnapshot): Boolean {
        val inContacts = snapshot.inContacts.orElse(false)
        val history = when (val value = snapshot.contactHistory) {
            is Signal.Known -> value.value.everDialledOut || value.value.hasInboundHistory
            is Signal.Unavailable -> false
        }
        return !inContacts && !history
    }

    private fun fireWarning() {
        val techniques = engine.distinctTechniques
        val techniqueNames = techniques.joinToString(" + ") {
            SocialEngineeringTechniques.definitionFor(it).displayName
        }
        val scriptTag = engine.suspectedScript()
            ?.let { " This matches the pattern of a ${it.displayName} script." }
            .orEmpty()
        // For example: "This call has shown 2 distinct manipulation techniques (score 72/100): A +
        // B." The script sentence is added only when a script is suspected.
        val reason = "This call has shown ${techniques.size} distinct manipulation techniques " +
            "(score ${engine.riskScore()}/100): $techniqueNames.$scriptTag"
        // Notifier failures are dropped silently.
        runCatching {
            GarmerixNotifier.scamCall(
                context,
                techniqueNames,
                reason,
            )
        }
    }

    companion object {
        private const val TAG = "CallAnalysis"
        private const val RIDE_HAILING_CONCEPT_ID = "RIDE_OTP_PHONE_REQUEST"
        private val CODE_REQUEST_CONCEPT_IDS = setOf(
            "CREDENTIAL_REQUEST_OTP",
            RIDE_HAILING_CONCEPT_ID,
            "CREDENTIAL_REQUEST_SECRET",
        )
        private val LEA_CONCEPT_IDS = setOf(
            "LEA_IDENTITY_CLAIM",
            "DIGITAL_ARREST_TERM",
            "THREAT_OF_ARREST",
            "VIDEO_SUMMONS",
        )
        private val ISOLATION_CONCEPT_IDS = setOf(
            "SECRECY_ORDER",
            "CALLBACK_REFUSAL",
        )
        private val REFUND_FEE_QR_CONCEPT_IDS = setOf(
            "FEE_DEMAND",
            "SCAN_QR_TO_RECEIVE",
            "REFUND_TO_DIFFERENT_ACCOUNT",
        )

        @Volatile
        private var cachedLexicon: LexiconData? = null
        private val lexiconLock = Any()

        /** Process-wide lexicon cache: the lexicon is loaded once per process. */
        private fun sharedLexicon(context: Context): LexiconData {
            // Fast path without the lock. The field is volatile, so a lexicon published by another
            // thread is seen whole.
            cachedLexicon?.let { return it }
            synchronized(lexiconLock) {
                // Checked again under the lock so two threads racing on first use load the assets
                // only once.
                cachedLexicon?.let { return it }
                // Uses the application context because the cached lexicon outlives this matcher
                // and any Activity that created it.
                return LexiconLoader.loadFromAssets(context.applicationContext)
                    .also { cachedLexicon = it }
            }
        }
    }
}
