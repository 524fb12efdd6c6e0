package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.callanalysis.asr.AsrEngine
import ai.garmerix.guardian.callanalysis.asr.AsrEngines
import ai.garmerix.guardian.callanalysis.asr.AsrSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Test Mode: a self-contained live-risk-detection session that needs no phone call. Speech is
 * captured from the microphone by the offline ASR engine and fed into a fresh [LiveScamMatcher].
 *
 * - [start] / [stop] are the explicit, user-controlled start/stop. The session also stops on its
 *   own if the recognizer is not ready within [PREPARE_TIMEOUT_MS], after [DURATION_SECONDS]
 *   seconds, on sustained silence, on a HIGH risk band, or on a terminal recognizer error.
 * - The observable [state] drives the Test Mode screen's live transcript + risk panel.
 * - On [stop] a report is saved and the session's transcript/matcher/engine are cleared, but the
 *   final score + detected techniques stay visible in [state] until [clearIdleResult] is called.
 */
object TestModeSession {

    private const val TAG = "CallAnalysis"
    const val DURATION_SECONDS = 1800
    private const val MAX_TRANSCRIPT_LINES = 500

    /** Test Mode uses the offline on-device Vosk recognizer. */
    private const val USE_VOSK_TRANSCRIBER = true

    /**
     * How long to wait for the recognizer to become ready before giving up — covers a
     * cold first run where the offline speech model may still be loading.
     */
    const val PREPARE_TIMEOUT_MS = 120_000L

    /** Interval between two silence-watchdog checks. */
    private const val SILENCE_CHECK_INTERVAL_MS = 500L

    /** Current Test Mode session state, exposed to the UI. */
    data class Snapshot(
        val isRunning: Boolean = false,
        /**
         * True from the moment [start] is called until the recognizer first reports
         * `listening = true`. While true, the [secondsLeft] countdown has NOT yet started
         * ticking, so model loading does not count against the session.
         */
        val isPreparing: Boolean = false,
        val secondsLeft: Int = DURATION_SECONDS,
        val startedAtMillis: Long = 0L,
        val transcriptLines: List<String> = emptyList(),
        val fullTranscript: String = "",
        val riskScore: Int = 0,
        val riskBand: ConversationRiskEngine.RiskBand = ConversationRiskEngine.RiskBand.LOW,
        val detectedTechniques: List<ConversationRiskEngine.TechniqueHit> = emptyList(),
        val suspectedScript: ScriptSuspicion? = null,
        val statusMessage: String? = null,
    )

    internal val _state = MutableStateFlow(Snapshot())
    val state: StateFlow<Snapshot> = _state.asStateFlow()

    private val mainHandler = Handler(Looper.getMainLooper())
    private val transcriptBuilder = StringBuilder()
    private var transcriber: LiveTranscriber? = null
    /** The active ASR engine for this session; the common handle used by the watchdog and stop. */
    private var asrEngine: AsrEngine? = null
    private var matcher: LiveScamMatcher? = null
    private var appContext: Context? = null
    private var countdownRunnable: Runnable? = null
    private var silenceWatchdogRunnable: Runnable? = null
    private var prepareTimeoutRunnable: Runnable? = null

    /**
     * Provenance for the saved Test Mode report — the recognizer this session used and how
     * it reported back, captured before the session's transients are wiped in [stop].
     */
    internal var sessionRecognizerMode: ActiveRecognizerMode? = null
    private var sessionAsrEngineId: String? = null
    private var sessionAsrModelId: String? = null
    private var transcriptChunkCount: Int = 0
    @Volatile private var recognizerEverListened: Boolean = false

    /**
     * Wall-clock time of the most recent chunk received in [handleChunk] (partial OR final).
     * Reset in [start] and [stop] so a fresh session never inherits a stale timestamp.
     */
    @Volatile private var lastChunkAtMillis: Long = 0L

    /** True once at least one chunk (partial OR final) was received this session. */
    @Volatile private var anyChunkEverReceived: Boolean = false

    /**
     * Most recent audible-audio timestamp reported by the ASR engine, used by
     * [SilenceWatchdog.shouldAutoStop] as the audio-stopped baseline.
     */
    @Volatile private var lastAudibleAudioAtMillis: Long = 0L

    /** True once audible audio (or, as a fallback, a received chunk) was seen this session. */
    @Volatile private var anyAudioEverHeard: Boolean = false

    /**
     * Begins a self-contained detection session if one is not already running.
     * Meant to be called from an explicit user action (the "Start Test Mode" button).
     */
    fun start(context: Context) {
        // A second start while a session runs is ignored, so a double tap never creates a second
        // engine or matcher.
        if (_state.value.isRunning) return
        // The application context is kept instead of the caller's, because it lives until stop()
        // and may outlive the screen that started the session.
        val appCtx = context.applicationContext
        appContext = appCtx

        transcriptBuilder.setLength(0)
        sessionRecognizerMode = null
        sessionAsrEngineId = null
        sessionAsrModelId = null
        transcriptChunkCount = 0
        recognizerEverListened = false
        lastChunkAtMillis = 0L
        anyChunkEverReceived = false
        lastAudibleAudioAtMillis = 0L
        anyAudioEverHeard = false
        // stop() reports whatever stopReason holds, so every auto-stop path sets its own reason
        // before calling stop(); anything else counts as "user".
        stopReason = "user"

        // Load the persisted ASR settings so the engine selection below is real.
        AsrSettings.ensureLoaded(appCtx)
        Log.i(TAG, "[TestMode] start requested — self-contained detection session, no call needed")
        val t0 = System.currentTimeMillis()
        DetectionTelemetry.session(t0)
        val sel = AsrSettings.selectionForTestDetection(appCtx)
        DetectionTelemetry.emit(
            "session.start",
            "mode" to "mic",
            "engine" to "VOSK",
            "model" to sel.modelId,
        )

        // A FRESH matcher per session so history and risk never leak across sessions.
        val m = LiveScamMatcher(appCtx)
        matcher = m
        // A whole new Snapshot replaces any result left from the previous session, just as
        // clearIdleResult() would.
        _state.value = Snapshot(
            isRunning = true,
            isPreparing = true,
            startedAtMillis = System.currentTimeMillis(),
        )

        // The callback captures this session's matcher directly rather than reading the field,
        // which stop() sets to null.
        val onChunk: (String, Boolean) -> Unit = { text, isFinal -> handleChunk(text, isFinal, m) }
        val onStatus: (Boolean, String?) -> Unit = { listening, error -> handleStatus(listening, error) }
        if (!USE_VOSK_TRANSCRIBER) {
            // The platform recogniser path: it reports its own mode and gives up on repeated errors.
            transcriber = LiveTranscriber(appCtx, onChunk, onStatus, RecognizerGaveUpAction, RecognizerModeChanged)
                .also { it.start() }
            schedulePrepareTimeout()
            return
        }
        Log.i(
            TAG,
            "[TestMode] using VoskTranscriber (offline on-device default — see USE_VOSK_TRANSCRIBER)",
        )
        sessionRecognizerMode = ActiveRecognizerMode.OFFLINE_VOSK
        CallAnalysisRepository.setActiveRecognizerMode(ActiveRecognizerMode.OFFLINE_VOSK)
        val engine = AsrEngines.create(appCtx, AsrSettings.selectionForTestDetection(appCtx), onChunk, onStatus)
        asrEngine = engine
        engine.startFromMic()
        // The countdown and silence watchdog only start from handleStatus(listening = true),
        // once the recognizer is actually ready.
        schedulePrepareTimeout()
        Log.i(
            TAG,
            "[TestMode] session started — preparing recognizer, up to ${PREPARE_TIMEOUT_MS}ms " +
                "before an honest timeout",
        )
    }

    private fun handleChunk(text: String, isFinal: Boolean, matcher: LiveScamMatcher) {
        // ANY chunk (partial or final, blank or not) proves the recognizer is still alive.
        lastChunkAtMillis = System.currentTimeMillis()
        anyChunkEverReceived = true

        transcriptBuilder.appendTranscriptDelta(text, isFinal)

        // A blank chunk only refreshes the full transcript; it adds no visible line and is not scored.
        if (text.isBlank()) {
            _state.value = _state.value.copy(fullTranscript = transcriptBuilder.toString())
            return
        }
        // The transcript text itself is not written to the log.
        Log.i(TAG, "[TestMode] chunk received")
        transcriptChunkCount += 1
        matcher.onChunk(text)
        val hits = matcher.detectedTechniques
        val score = matcher.riskScore
        val band = matcher.riskBand
        val techniqueLabels = hits.map { it.technique }.distinct()
        Log.i(TAG, "[TestMode] score=$score band=$band distinctTechniques=$techniqueLabels")
        if (matcher.didEscalate) {
            Log.w(TAG, "[TestMode] ESCALATED to HIGH risk band during this test session")
        }

        // Cap the visible lines; the full transcript stays in [transcriptBuilder] for [stop]'s report.
        val newLines = (_state.value.transcriptLines + text).takeLast(MAX_TRANSCRIPT_LINES)
        _state.value = _state.value.copy(
            transcriptLines = newLines,
            fullTranscript = transcriptBuilder.toString(),
            riskScore = matcher.riskScore,
            riskBand = matcher.riskBand,
            detectedTechniques = hits,
            suspectedScript = matcher.suspectedScript,
        )

        // Stop immediately once a genuinely high-risk conversation is found.
        if (matcher.didEscalate) {
            Log.w(TAG, "[TestMode] HIGH reached — stopping immediately")
            // The reason must be set before stop(), which reads it for telemetry and the report
            // and then resets it to "user".
            stopReason = "high"
            stop()
        }
    }

    /** Why the current/last test session ended — recorded in the saved Test Mode report. */
    private var stopReason: String = "user"

    private fun isTransientPreparingMessage(message: String): Boolean {
        // Status messages emitted while the offline model is still loading or being installed from
        // a staged zip ("Installing offline speech model… N%", "Installing <model name>… N%") — not a failure.
        return message.startsWith("Loading offline speech model") ||
            message.startsWith("Installing ") ||
            message.startsWith("Preparing ")
    }

    private fun handleStatus(listening: Boolean, error: String?) {
        val s = _state.value
        // Status callbacks that arrive after stop() are ignored.
        if (!s.isRunning) return

        if (listening) {
            recognizerEverListened = true
            // Only the first ready report starts the timers; later ready reports just clear the
            // status message, so timers are never scheduled twice.
            if (s.isPreparing) {
                // First time the recognizer reports ready for THIS session — now the
                // countdown starts both visually and as an auto-stop.
                cancelPrepareTimeout()
                val preparedInMs = System.currentTimeMillis() - s.startedAtMillis
                Log.i(
                    TAG,
                    "[TestMode] model ready after ${preparedInMs}ms — starting " +
                        "${DURATION_SECONDS}s countdown now",
                )
                // secondsLeft goes back to the full duration here, so time spent loading the model
                // is not counted.
                _state.value = s.copy(isPreparing = false, statusMessage = null, secondsLeft = DURATION_SECONDS)
                scheduleCountdown()
                scheduleSilenceWatchdog()
            } else {
                Log.i(TAG, "[TestMode] recognizer ready and listening")
                _state.value = _state.value.copy(statusMessage = null)
            }
        } else if (error != null) {
            // Only a non-transient failure while still preparing ends the session; any other
            // error is just shown as the status message.
            if (s.isPreparing && !isTransientPreparingMessage(error)) {
                Log.w(TAG, "[TestMode] recognizer failed to become ready — aborting: $error")
                // stop() copies the state as it is on entry, so this message stays visible in the
                // final idle snapshot.
                _state.value = s.copy(statusMessage = error)
                stopReason = "error"
                stop()
            } else {
                Log.w(TAG, "[TestMode] recognizer status error=$error")
                _state.value = _state.value.copy(statusMessage = error)
            }
        }
    }

    /**
     * Stops the current test session (explicit user action, or auto-stop on timeout, silence,
     * HIGH risk band, prepare timeout or recognizer error) and saves a report. The session's
     * final risk level/score/techniques remain visible in [state] until [clearIdleResult] is called.
     */
    fun stop() {
        val s = _state.value
        // Several paths can call stop() (timer, watchdog, HIGH band, error, user). Only the first
        // call does the teardown; later calls return here.
        if (!s.isRunning) return
        Log.i(
            TAG,
            "[TestMode] stopping — score=${s.riskScore} band=${s.riskBand} " +
                "techniques=${s.detectedTechniques.map { it.technique }.distinct()} " +
                "chunksHeard=$transcriptChunkCount",
        )

        // Cancel every pending callback FIRST so no stale watchdog/timeout fires mid-teardown.
        countdownRunnable?.let { mainHandler.removeCallbacks(it) }
        countdownRunnable = null
        cancelPrepareTimeout()
        cancelSilenceWatchdog()

        val stoppedAtMillis = System.currentTimeMillis()
        // If startedAtMillis was never set, the duration is reported as 0 instead of a value
        // measured from the epoch.
        val sessionStartedAtMillis = if (s.startedAtMillis > 0L) s.startedAtMillis else stoppedAtMillis
        val elapsedMillis = stoppedAtMillis - sessionStartedAtMillis
        DetectionTelemetry.emit(
            "session.stop",
            "reason" to stopReason,
            "score" to s.riskScore.toString(),
            "band" to s.riskBand.name,
            "chunks" to transcriptChunkCount.toString(),
            "durationMs" to elapsedMillis.toString(),
        )

        // A failing engine stop is swallowed so the report is still saved and the session state is
        // still reset.
        runCatching { transcriber?.stop() }
        runCatching { asrEngine?.stop() }
        // Read the engine's id/model for the report before the engine is cleared.
        sessionAsrEngineId = asrEngine?.spec?.engine?.name
        sessionAsrModelId = asrEngine?.spec?.modelId
        CallAnalysisRepository.setActiveRecognizerMode(null)

        // Persist a Test Mode report (even a no-transcript stop) through the repository.
        val noTranscriptNeverListened = transcriptChunkCount == 0 && !recognizerEverListened
        val noTranscriptAfterListening = transcriptChunkCount == 0 && recognizerEverListened
        val appCtx = appContext
        if (appCtx != null) {
            val testModeStoppedAt = System.currentTimeMillis()
            val testModeStartedAt = if (s.startedAtMillis > 0L) s.startedAtMillis else testModeStoppedAt
            val testModeReport = PostCallReportBuilder.build(
                testModeStartedAt,
                testModeStoppedAt,
                transcriptBuilder.toString(),
                matcher,
                true,
                null,
                null,
                null,
                noTranscriptNeverListened,
                noTranscriptAfterListening,
                true,
                sessionRecognizerMode,
                sessionAsrEngineId,
                sessionAsrModelId,
                stopReason,
            )
            // Best-effort — a save failure must never break the in-memory teardown of the session.
            runCatching { CallAnalysisRepository.saveReport(appCtx, testModeReport) }
                .onFailure { failure -> Log.w(TAG, "[TestMode] failed to save post-test report", failure) }
                .onSuccess { Log.i(TAG, "[TestMode] test report saved id=${testModeReport.id}") }
        } else {
            Log.w(TAG, "[TestMode] no app context captured — could not save test report")
        }

        // Clears the same fields start() resets, so no value carries over into the next session.
        transcriber = null
        asrEngine = null
        matcher = null
        appContext = null
        transcriptBuilder.setLength(0)
        sessionRecognizerMode = null
        sessionAsrEngineId = null
        sessionAsrModelId = null
        transcriptChunkCount = 0
        recognizerEverListened = false
        lastChunkAtMillis = 0L
        anyChunkEverReceived = false
        lastAudibleAudioAtMillis = 0L
        anyAudioEverHeard = false
        stopReason = "user"
        // Keep the FINAL score / band / detected techniques (and transcript lines) in
        // [state] and just flip isRunning off so the observer knows the session is over.
        _state.value = s.copy(isRunning = false, isPreparing = false)
    }

    /**
     * Resets [state] to a fresh idle snapshot — call when the user dismisses a test
     * result and returns to the Test Mode idle screen.
     */
    fun clearIdleResult() {
        // The result cannot be cleared while a session is running.
        if (_state.value.isRunning) return
        _state.value = Snapshot()
    }

    private fun schedulePrepareTimeout() {
        val runnable = Runnable {
            val current = _state.value
            if (current.isRunning && current.isPreparing) {
                Log.w(TAG, "[TestMode] recognizer did not become ready within ${PREPARE_TIMEOUT_MS}ms — aborting")
                // This message is set before stop(), so it survives into the idle state.
                _state.value = current.copy(
                    statusMessage = "Speech recognition took too long to get ready and was " +
                        "cancelled. Please try again.",
                )
                stop()
            }
        }
        prepareTimeoutRunnable = runnable
        mainHandler.postDelayed(runnable, PREPARE_TIMEOUT_MS)
    }

    private fun cancelPrepareTimeout() {
        prepareTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        prepareTimeoutRunnable = null
    }

    private fun scheduleCountdown() {
        val runnable = object : Runnable {
            override fun run() {
                val s = _state.value
                if (!s.isRunning) return
                // Example: starting from 1800, the 1800th tick makes next 0 and stops the session,
                // about 30 minutes after the model became ready.
                val next = s.secondsLeft - 1
                if (next <= 0) {
                    Log.i(TAG, "[TestMode] auto-stopping after ${DURATION_SECONDS}s")
                    stopReason = "timeout"
                    stop()
                } else {
                    _state.value = s.copy(secondsLeft = next)
                    // The same instance reposts itself, so removeCallbacks(countdownRunnable) in
                    // stop() also cancels the next tick.
                    mainHandler.postDelayed(this, 1000L)
                }
            }
        }
        countdownRunnable = runnable
        mainHandler.postDelayed(runnable, 1000L)
    }

    private fun scheduleSilenceWatchdog() {
        val runnable = object : Runnable {
            override fun run() {
                if (!_state.value.isRunning) return
                val now = System.currentTimeMillis()

                // Prefer the engine's audible-audio timestamp; fall back to the last chunk time.
                val engine = asrEngine
                // 0 means the engine has not reported any audible audio yet.
                val audioTs = engine?.lastAudibleAudioAtMillis() ?: 0L
                if (audioTs > 0L) {
                    lastAudibleAudioAtMillis = audioTs
                    anyAudioEverHeard = true
                } else if (transcriber != null && anyChunkEverReceived) {
                    lastAudibleAudioAtMillis = lastChunkAtMillis
                    anyAudioEverHeard = true
                }

                if (SilenceWatchdog.shouldAutoStop(
                        anyAudioEverHeard,
                        lastAudibleAudioAtMillis,
                        now,
                    )
                ) {
                    // Example: last audible audio at 10_000 ms and now 25_000 ms gives a gap of
                    // 15_000 ms.
                    val audioGapMs = now - lastAudibleAudioAtMillis
                    Log.i(
                        TAG,
                        "[TestMode] silence detected (audio gap=${audioGapMs}ms, " +
                            "audio/recording ended) — auto-stopping",
                    )
                    DetectionTelemetry.emit(
                        "silence",
                        "gapMs" to audioGapMs.toString(),
                    )
                    stopReason = "silence"
                    stop()
                    // The return skips the repost below, so the watchdog does not reschedule
                    // itself after stopping the session.
                    return
                }
                // The check repeats every 500 ms, so a silence stop can come up to that much later
                // than the threshold.
                mainHandler.postDelayed(this, SILENCE_CHECK_INTERVAL_MS)
            }
        }
        silenceWatchdogRunnable = runnable
        mainHandler.postDelayed(runnable, SILENCE_CHECK_INTERVAL_MS)
    }

    private fun cancelSilenceWatchdog() {
        silenceWatchdogRunnable?.let { mainHandler.removeCallbacks(it) }
        silenceWatchdogRunnable = null
    }
}
