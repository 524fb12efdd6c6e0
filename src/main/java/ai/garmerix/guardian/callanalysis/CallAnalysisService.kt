/*
 * Runs a foreground service for one call at a time that records audio, live-transcribes it, or
 * does both, then feeds each transcript chunk to a scam matcher that drives an on-call overlay and
 * a status notification. A start intent runs beginSession. It checks protection and authorization,
 * resets the per-session fields and picks a capture mode: a shared recording stream plus
 * transcription on API 33+, transcription only, or recording only. It then wires the
 * LiveTranscriber callbacks to the matcher and overlay. Two one-shot handlers can stop recording
 * mid-call and park its result in early-result fields. A stop intent runs finishSessionAndStop,
 * which tears capture down, builds a post-call report, saves it when it has content, clears every
 * session field and stops the service.
 */
package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.R
import ai.garmerix.guardian.auth.ProtectionGate
import ai.garmerix.guardian.protection.ProtectionState
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Holds at most one session. sessionActive makes beginSession ignore a second start, and the
 * per-session fields below are cleared both at session start and in finishSessionAndStop.
 */
class CallAnalysisService : Service() {

    /**
     * Nothing is posted here in this class. beginSession, finishSessionAndStop and onDestroy all
     * clear its queue, so nothing pending carries across sessions.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set only in the no-transcriber path after a successful start. It is nulled on mic handoff
     * and at session end.
     */
    private var recorder: CallRecorder? = null
    /**
     * Non-null only when the API 33+ shared stream started. It is dropped once the stream is
     * reported unavailable.
     */
    private var sharedCapture: SharedAudioCapture? = null
    private var transcriber: LiveTranscriber? = null
    /**
     * Kept after the session so the warning path and the report builder can read the score,
     * techniques and suspected script.
     */
    private var matcher: LiveScamMatcher? = null

    /**
     * finishSessionAndStop snapshots this to decide whether a report is built. A stop with no
     * running session only tears down.
     */
    @Volatile
    private var sessionActive: Boolean = false

    /**
     * Receives every transcript delta, blank or partial, through appendTranscriptDelta. Its
     * contents become the report transcript.
     */
    private val transcriptBuilder: StringBuilder = StringBuilder()

    @Volatile
    private var sessionStartMillis: Long = 0L

    /**
     * True as soon as a transcriber is created, even if it later hears nothing. It selects the
     * notification wording and gates the report's analysis content.
     */
    @Volatile
    private var liveAnalysisRan: Boolean = false

    @Volatile
    private var notRunReason: String? = null

    /**
     * Counts only non-blank chunks. If it is still zero while liveAnalysisRan is true, the session
     * is a zero-chunk one.
     */
    @Volatile
    private var transcriptChunkCount: Int = 0

    /**
     * Splits zero-chunk sessions into "never listened" and "listened but heard no speech".
     */
    @Volatile
    private var recognizerEverListened: Boolean = false

    @Volatile
    private var sessionRecognizerMode: ActiveRecognizerMode? = null

    /**
     * Result of a recorder stopped during mic handoff. finishSessionAndStop prefers it because the
     * recorder field is already null by then.
     */
    @Volatile
    private var earlyRecordingResult: CallRecorder.Result? = null

    /**
     * Makes handleTranscriberGaveUp act at most once per session.
     */
    @Volatile
    private var micContentionHandled: Boolean = false

    /**
     * Result of shared capture stopped when the stream became unavailable. It is read at session
     * end just like earlyRecordingResult.
     */
    @Volatile
    private var earlySharedCaptureResult: CallRecorder.Result? = null

    /**
     * One-shot guard for handleSharedStreamUnavailable, which can be reached from both the capture
     * callback and the transcriber adapter.
     */
    @Volatile
    private var sharedStreamHandoffHandled: Boolean = false

    @Volatile
    private var scamWarningRaised: Boolean = false

    /**
     * Only changes logging at session end when zero chunks arrived.
     */
    @Volatile
    private var sessionIsVoip: Boolean = false

    /**
     * Limits notifySosWarningShown to the first HIGH band of the session, even if HIGH persists
     * over many chunks.
     */
    @Volatile
    private var sosWarningShownForSession: Boolean = false

    /**
     * Any action other than ACTION_STOP, including a null intent, begins a session.
     * START_NOT_STICKY means the system does not recreate the service after a kill.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "[CallAnalysisService] onStartCommand action=${intent?.action}")
        when (intent?.action) {
            ACTION_STOP -> finishSessionAndStop()
            else -> beginSession(
                intent?.getBooleanExtra(EXTRA_IS_VOIP, false) == true,
            )
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A teardown path without a report: both capture objects get cancelAndDelete instead of stop,
     * and nothing is saved.
     */
    override fun onDestroy() {
        Log.i(TAG, "[CallAnalysisService] onDestroy — process is tearing this service down")
        mainHandler.removeCallbacksAndMessages(null)
        CallOverlay.remove()
        runCatching { transcriber?.stop() }
        CallAnalysisRepository.setActiveRecognizerMode(null)
        runCatching { recorder?.cancelAndDelete() }
        runCatching { sharedCapture?.cancelAndDelete() }
        super.onDestroy()
    }

    private fun beginSession(isVoip: Boolean = false) {
        // The VoIP flag of a repeated start is ignored while a session runs, because this return
        // comes before the assignment.
        if (sessionActive) return
        sessionIsVoip = isVoip

        // Even when skipping, the service enters the foreground with a paused notification and
        // then leaves it. This keeps to the platform rule that a service started with
        // startForegroundService must call startForeground promptly.
        if (!ProtectionState.isProtectionActive(applicationContext)) {
            Log.i(TAG, "[CallAnalysisService] beginSession SKIPPED — protection is snoozed")
            startForegroundCompat(buildStatusNotification("Garmerix.AI protection is paused."))
            stopForegroundCompat()
            stopSelf()
            return
        }
        if (!ProtectionGate.isAuthorized(applicationContext)) {
            Log.i(TAG, "[CallAnalysisService] beginSession SKIPPED — not logged in")
            startForegroundCompat(buildStatusNotification("Garmerix.AI protection is paused."))
            stopForegroundCompat()
            stopSelf()
            return
        }
        // Set before any capture starts, so a start intent arriving during setup returns early.
        sessionActive = true
        Log.i(TAG, "[CallAnalysisService] session starting")

        startForegroundCompat(buildStatusNotification("Starting call recording…"))

        // These resets mirror the end-of-session ones, so state left by a session that never
        // reached the stop path does not leak into this call.
        sessionStartMillis = System.currentTimeMillis()
        transcriptBuilder.setLength(0)
        liveAnalysisRan = false
        notRunReason = null
        transcriptChunkCount = 0
        recognizerEverListened = false
        sessionRecognizerMode = null
        earlyRecordingResult = null
        micContentionHandled = false
        earlySharedCaptureResult = null
        sharedStreamHandoffHandled = false
        scamWarningRaised = false
        sosWarningShownForSession = false
        mainHandler.removeCallbacksAndMessages(null)
        // Clears any recognizer error reported during the previous call.
        CallAnalysisRepository.setRuntimeIssue(null)

        val willUseRecognizer = LiveTranscriber.isAvailable(applicationContext)
        val cloudAvailable = LiveTranscriber.isOnlineAvailable(applicationContext)
        val cloudAllowed = LiveTranscriber.isCloudFallbackAllowed(applicationContext)
        Log.i(
            TAG,
            "[CallAnalysisService] ASR available on-device=$willUseRecognizer " +
                "online=$cloudAvailable cloudFallbackAllowed=$cloudAllowed",
        )
        // The case this warns about: on-device false, online true, allowed false. useTranscriber
        // is then false and the RECORD branch runs.
        if (!willUseRecognizer && cloudAvailable && !cloudAllowed) {
            Log.w(
                TAG,
                "[CallAnalysisService] online/cloud recognizer exists but cloud " +
                    "fallback is OFF by default (privacy) — live transcription will " +
                    "NOT run this call; falling back to RECORD mode if a microphone " +
                    "is free",
            )
        }

        // Example: on-device false, online true, allowed true gives true; on-device true alone
        // also gives true.
        val useTranscriber = willUseRecognizer || (cloudAvailable && cloudAllowed)
        if (useTranscriber) {
            // In transcription mode the standalone recorder is never started. Any recording comes
            // only from the shared capture.
            recorder = null

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Tri-state result: only an explicit false skips the shared capture, while null
                // (not yet probed) or true both attempt it.
                val probeResult = PfdCapabilityProbe.isSupported(applicationContext)
                if (probeResult == false) {
                    Log.i(
                        TAG,
                        "[CallAnalysisService] EXTRA_AUDIO_SOURCE previously probed " +
                            "UNSUPPORTED for this device+recogniser version — capture " +
                            "mode = TRANSCRIBE, no recording attempt",
                    )
                } else {
                    // The capture reports its own failure through the same one-shot handler the
                    // transcriber adapter uses.
                    val capture = SharedAudioCapture(applicationContext) {
                        handleSharedStreamUnavailable()
                    }
                    // sharedCapture is assigned only on success; on failure it stays null and
                    // transcription proceeds without recording.
                    if (capture.start()) {
                        sharedCapture = capture
                        Log.i(
                            TAG,
                            "[CallAnalysisService] capture mode = TRANSCRIBE+RECORD " +
                                "(shared AudioRecord stream)",
                        )
                    } else {
                        Log.w(
                            TAG,
                            "[CallAnalysisService] shared audio capture failed to " +
                                "start (see SharedAudioCapture logs above) — capture " +
                                "mode = TRANSCRIBE, no recording",
                        )
                    }
                }
            } else {
                Log.i(
                    TAG,
                    "[CallAnalysisService] capture mode = TRANSCRIBE (recorder disabled " +
                        "to free mic) — shared-stream recording requires Android 13/API " +
                        "33, this device is API ${Build.VERSION.SDK_INT}",
                )
            }
        } else {
            Log.i(TAG, "[CallAnalysisService] capture mode = RECORD (no ASR available)")
            val newRecorder = CallRecorder(applicationContext)
            val started = newRecorder.start()
            // start returns a non-null result on success, whose name is logged. Null means no
            // recording this call.
            if (started != null) {
                recorder = newRecorder
                Log.i(TAG, "[CallAnalysisService] recording active -> ${started.name}")
            } else {
                recorder = null
                Log.w(
                    TAG,
                    "[CallAnalysisService] recording did NOT start for this call " +
                        "(see CallRecorder logs above)",
                )
            }
        }

        if (!useTranscriber) {
            // This reason is carried into the post-call report.
            notRunReason = "Speech recognition is not available on this device."
            liveAnalysisRan = false
        } else {
            // Built before the transcriber, so the chunk callback holds newMatcher directly rather
            // than reading the matcher field.
            val newMatcher = LiveScamMatcher(applicationContext)
            matcher = newMatcher

            val newTranscriber = LiveTranscriber(
                context = applicationContext,
                onTranscriptChunk = { chunk, isFinal ->
                    transcriptBuilder.appendTranscriptDelta(chunk, isFinal)

                    if (chunk.isNotBlank()) {
                        // Only non-blank chunks are counted and reach the matcher and overlay. The
                        // builder above already took every chunk with its final flag.
                        transcriptChunkCount += 1
                        newMatcher.onChunk(chunk)
                        CallOverlay.updateTranscript(chunk)
                        // Band mapping: HIGH becomes SCAM plus a one-time SOS notice to the
                        // matcher, MEDIUM becomes SUSPICIOUS, and LOW becomes SAFE.
                        val band = newMatcher.riskBand
                        val displayLevel = when (band) {
                            ConversationRiskEngine.RiskBand.HIGH -> {
                                if (!sosWarningShownForSession) {
                                    sosWarningShownForSession = true
                                    notifySosWarningShown()
                                }
                                CallOverlay.RiskLevel.SCAM
                            }
                            ConversationRiskEngine.RiskBand.MEDIUM -> CallOverlay.RiskLevel.SUSPICIOUS
                            ConversationRiskEngine.RiskBand.LOW -> CallOverlay.RiskLevel.SAFE
                        }
                        // The overlay shows the most recently detected technique, taken as the
                        // last in the list, alongside the current score and script.
                        CallOverlay.updateRisk(
                            level = displayLevel,
                            riskScore = newMatcher.riskScore,
                            latestTechnique = newMatcher.detectedTechniques.lastOrNull()?.technique,
                            scriptLabel = newMatcher.suspectedScript,
                        )
                        // didEscalate is checked after every chunk. raiseScamWarningOnce itself
                        // guards against repeats.
                        if (newMatcher.didEscalate) {
                            // Techniques are de-duplicated in detection order before being passed
                            // on.
                            raiseScamWarningOnce(
                                techniques = newMatcher.detectedTechniques
                                    .map { it.technique }
                                    .distinct(),
                            )
                        }
                    }
                },
                onRecognizerState = { listening, errorMessage ->
                    if (errorMessage != null) {
                        // A recognizer error is stored in the repository and appended to the
                        // notification. A listening report only sets recognizerEverListened and
                        // refreshes the base text.
                        CallAnalysisRepository.setRuntimeIssue(errorMessage)
                        updateNotification(
                            notificationText(isRecordingActive(), "Live protection issue: $errorMessage"),
                        )
                    } else if (listening) {
                        recognizerEverListened = true
                        updateNotification(notificationText(isRecordingActive(), null))
                    }
                },
                onGaveUp = { handleTranscriberGaveUp() },
                onModeSelected = { onDevice ->
                    val mode = if (onDevice) {
                        // The mode is kept for the report and published to the repository, which
                        // is cleared again in teardown.
                        ActiveRecognizerMode.ON_DEVICE
                    } else {
                        ActiveRecognizerMode.ONLINE
                    }
                    sessionRecognizerMode = mode
                    CallAnalysisRepository.setActiveRecognizerMode(mode)
                },
                sharedAudio = sharedCapture?.let { capture ->
                    object : LiveTranscriber.SharedAudioSource {
                        // This adapter is built only when sharedCapture is non-null; otherwise
                        // sharedAudio is null. Each recognizer session asks the capture for a
                        // fresh pipe read end.
                        override fun nextPipeReadEnd(): ParcelFileDescriptor? =
                            capture.rotatePipeForNewSession()
                        // Routes to the same one-shot handler as the capture's own callback, so
                        // whichever reports first takes effect and the other is ignored.
                        override fun onSharedStreamUnavailable() =
                            this@CallAnalysisService.handleSharedStreamUnavailable()

                        override fun detachCurrentPipe() = capture.detachCurrentPipe()
                        // Voiced milliseconds and stall state are passed straight through from the
                        // capture for the current pipe session.
                        override fun voicedMillisFedThisSession(): Long =
                            capture.voicedMillisFedThisSession()

                        override fun hadPipeStallThisSession(): Boolean =
                            capture.hadPipeStallThisSession()
                    }
                },
            )
            transcriber = newTranscriber
            // Set before start so callbacks fired during start already see live analysis as
            // running.
            liveAnalysisRan = true
            newTranscriber.start()
        }

        // liveAnalysisRan is true whenever a transcriber was created, so this is reached only in
        // RECORD mode when CallRecorder.start returned null.
        if (recorder == null && sharedCapture == null && !liveAnalysisRan) {
            Log.w(TAG, "[CallAnalysisService] neither recording nor live analysis could start — stopping session")
            updateNotification("Call recording and live protection unavailable on this device.")
            stopForegroundCompat()
            stopSelf()
            sessionActive = false
            return
        }

        // The overlay opens only with overlay permission. It starts at SAFE with score 0 until the
        // first chunk arrives.
        if (CallOverlay.canShow(applicationContext)) {
            CallOverlay.show(applicationContext)
            CallOverlay.updateRisk(
                level = CallOverlay.RiskLevel.SAFE,
                riskScore = 0,
                latestTechnique = null,
                scriptLabel = null,
            )
            // In record-only sessions no chunks ever arrive, so this fixed message stays in place.
            if (!liveAnalysisRan) {
                CallOverlay.updateTranscript("Recording call audio. Live transcript is unavailable on this device.")
            }
        } else {
            Log.i(
                TAG,
                "[CallAnalysisService] overlay permission not granted — skipping on-call HUD for this session",
            )
        }

        updateNotification(notificationText(isRecordingActive(), null))
    }

    /**
     * A shared-stream capture counts as recording for the notification wording.
     */
    private fun isRecordingActive(): Boolean = recorder != null || sharedCapture != null

    /**
     * The warning is only displayed; the call itself is left running.
     */
    private fun raiseScamWarningOnce(techniques: List<Technique>) {
        if (scamWarningRaised) return
        scamWarningRaised = true
        Log.i(TAG, "[CallAnalysisService] SCAM escalated -> raising persistent warning (call is NOT auto-ended)")

        raisePersistentScamWarning(techniques)
    }

    private fun raisePersistentScamWarning(techniques: List<Technique>) {
        // Reads the matcher field, so the score falls back to 0 and the script label to null if no
        // matcher exists.
        val scriptLabel = matcher?.suspectedScript
        CallOverlay.updateRisk(
            level = CallOverlay.RiskLevel.SCAM,
            riskScore = matcher?.riskScore ?: 0,
            latestTechnique = techniques.lastOrNull(),
            scriptLabel = scriptLabel,
        )
        // Example: two techniques whose display names are A and B give "Likely scam detected (A +
        // B)".
        val names = techniques.joinToString(" + ") { SocialEngineeringTechniques.definitionFor(it).displayName }
        updateNotification("Likely scam detected ($names) — you can end this call.")
    }

    private fun notifySosWarningShown() {
        // A failure is logged rather than thrown, so the chunk callback goes on processing.
        runCatching { matcher?.notifySosWarningShown() }
            .onFailure {
                Log.w(TAG, "[CallAnalysisService] LiveScamMatcher.notifySosWarningShown failed (non-fatal)", it)
            }
    }

    /**
     * Returns without doing anything unless a recorder is set. The one-shot flag is set only after
     * that check, so a call with no recorder does not use it up.
     */
    private fun handleTranscriberGaveUp() {
        if (micContentionHandled) return
        val activeRecorder = recorder ?: return
        micContentionHandled = true

        Log.w(TAG, "[CallAnalysisService] mic contention -> stopped recorder to free mic for transcription")

        val stopped = runCatching { activeRecorder.stop() }
            .onFailure { Log.w(TAG, "[CallAnalysisService] error stopping recorder for mic handoff", it) }
            .getOrNull()
        // Null if stop threw or returned nothing. In that case the report has no recording file.
        earlyRecordingResult = stopped
        recorder = null

        updateNotification(notificationText(recordingActive = false, extra = "Freed the mic for live transcription."))
        // Restarts transcription once the recorder has released the mic.
        transcriber?.start()
    }

    /**
     * Unlike the mic handoff, this does not restart the transcriber; only recording stops.
     */
    private fun handleSharedStreamUnavailable() {
        if (sharedStreamHandoffHandled) return
        val capture = sharedCapture ?: return
        sharedStreamHandoffHandled = true
        Log.w(
            TAG,
            "[CallAnalysisService] shared-stream capture unavailable on this handset " +
                "— stopping recording; the recogniser continues transcribing on " +
                "its own mic for the rest of this call",
        )

        val stopped = runCatching { capture.stop() }
            .onFailure {
                Log.w(TAG, "[CallAnalysisService] error stopping shared capture on fallback", it)
            }
            .getOrNull()
        // Parked here because sharedCapture is nulled next, and finishSessionAndStop picks it up
        // from this field.
        earlySharedCaptureResult = stopped
        sharedCapture = null

        updateNotification(
            notificationText(
                recordingActive = false,
                extra = "Recording stopped; live transcription continues.",
            ),
        )
    }

    /**
     * Example: recording true and liveAnalysisRan false with extra null gives the "Live
     * scam-pattern matching is unavailable" text. A non-null extra is appended after one space.
     */
    private fun notificationText(recordingActive: Boolean, extra: String?): String {
        val base = when {
            recordingActive && liveAnalysisRan ->
                "Recording this call and listening for scam patterns."
            recordingActive ->
                "Recording this call. Live scam-pattern matching is unavailable on this device."
            liveAnalysisRan ->
                "Listening for scam patterns during this call. Not recording."
            else -> "Garmerix.AI is active for this call."
        }
        return if (extra != null) "$base $extra" else base
    }

    private fun finishSessionAndStop() {
        // Snapshotted before clearing. An inactive stop still releases everything but builds and
        // saves no report.
        val wasActive = sessionActive
        sessionActive = false
        Log.i(TAG, "[CallAnalysisService] session ending (wasActive=$wasActive)")

        // Runs on every stop, whether or not a session was active.
        ProtectionState.clearCallBypass(applicationContext)

        mainHandler.removeCallbacksAndMessages(null)

        CallOverlay.remove()

        // The transcriber stops before the transcript and matcher are read for the report.
        runCatching { transcriber?.stop() }
        CallAnalysisRepository.setActiveRecognizerMode(null)

        // Precedence is early recorder result, then early shared result, then stopping the
        // recorder, then stopping the shared capture. Each stop failure is logged and yields null.
        // Example: after a shared-stream fallback the parked result wins and nothing else is
        // stopped.
        val endedResult = earlyRecordingResult
            ?: earlySharedCaptureResult
            ?: run {
                 runCatching { recorder?.stop() }
                     .onFailure {
                     Log.w(TAG, "[CallAnalysisService] error stopping recorder", it)
                 }.getOrNull().let { it ?: runCatching { sharedCapture?.stop() }
                     .onFailure {
                         Log.w(TAG, "[CallAnalysisService] error stopping shared capture", it)
                     }.getOrNull() }
             }
        recorder = null
        sharedCapture = null

        if (wasActive) {
            // Example: live analysis ran, 0 chunks, never listened gives micHandoffFailure true
            // and listenedButNoSpeech false. Listened with 0 chunks flips both.
            val sessionHadNoChunks = liveAnalysisRan && transcriptChunkCount == 0
            // Two "no chunks" cases: (1) the recogniser never started listening
            // (a mic handoff problem) vs (2) it listened but recognised no speech.
            val micHandoffFailure = sessionHadNoChunks && !recognizerEverListened
            val listenedButNoSpeech = sessionHadNoChunks && recognizerEverListened

            if (sessionHadNoChunks) {
                 if (sessionIsVoip) {
                     Log.w(TAG, "[CallAnalysisService] VOIP session produced ZERO chunks — mic likely held by the calling app")
                 }
                 Log.w(
                     TAG,
                     "[CallAnalysisService] session produced ZERO transcript chunks — " +
                         "mic yielded no usable audio during call" +
                         if (recognizerEverListened)
                             " (recognizer was listening — audio captured, no speech recognised)"
                         else "",
                 )
            }

            // If the start time was never set, start and end are both roughly now, so the report
            // shows a near-zero duration.
            val sessionStart = if (sessionStartMillis > 0L) sessionStartMillis else System.currentTimeMillis()
            val report = PostCallReportBuilder.build(
                startedAtMillis = sessionStart,
                endedAtMillis = System.currentTimeMillis(),
                transcript = transcriptBuilder.toString(),
                matcher = matcher,
                liveAnalysisRan = liveAnalysisRan,
                notRunReason = notRunReason,
                recordingFilePath = endedResult?.file?.absolutePath,
                recordingDurationMillis = endedResult?.durationMillis,
                noAudioCaptured = micHandoffFailure,
                audioCapturedNoSpeech = listenedButNoSpeech,
                recognizerMode = sessionRecognizerMode,
            )
            // Example: a record-only session whose recorder stop failed has no result and no
            // analysis, so it is skipped unless it also had zero chunks.
            val hasRecording = endedResult != null
            val hasAnalysis = liveAnalysisRan &&
                (report.transcript.isNotBlank() || report.matchedPhrases.isNotEmpty())
            // Zero-chunk sessions are saved even when otherwise empty.
            if (!hasRecording && !hasAnalysis && !sessionHadNoChunks) {
                Log.i(TAG, "[CallAnalysisService] session had no recording and no analysis content — not saved")
            } else {
                // A save failure is logged and teardown continues.
                runCatching { CallAnalysisRepository.saveReport(applicationContext, report) }
                    .onFailure { Log.w(TAG, "[CallAnalysisService] failed to save post-call report", it) }
            }
        }

        // Clears every session field. transcriber and matcher are released so the next session
        // builds fresh ones.
        transcriptBuilder.setLength(0)
        transcriber = null
        matcher = null
        sessionStartMillis = 0L
        liveAnalysisRan = false
        notRunReason = null
        sessionRecognizerMode = null
        recognizerEverListened = false
        earlyRecordingResult = null
        micContentionHandled = false
        earlySharedCaptureResult = null
        sharedStreamHandoffHandled = false
        scamWarningRaised = false
        sosWarningShownForSession = false
        sessionIsVoip = false

        // Removes the status notification and ends the service.
        stopForegroundCompat()
        stopSelf()
    }

    /**
     * The channel is ensured first. On API 29+ the service is typed as microphone foreground work.
     */
    private fun startForegroundCompat(notification: Notification) {
        ensureChannel()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun stopForegroundCompat() {
        // Errors are swallowed, so this also works on paths where the service never reached the
        // foreground.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
    }

    /**
     * Ongoing, low-priority notification under the status channel.
     */
    private fun buildStatusNotification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Garmerix.AI live call protection")
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

    /**
     * Reposts under the foreground notification's ID, replacing its text. A missing manager or
     * notify failure is silently skipped.
     */
    private fun updateNotification(text: String) {
        ensureChannel()
        val manager = getSystemService(NotificationManager::class.java) ?: return
        runCatching { manager.notify(NOTIFICATION_ID, buildStatusNotification(text)) }
    }

    /**
     * Creating a channel that already exists leaves its importance unchanged, so this runs before
     * every post.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Live call protection status",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description =
                "Ongoing status while Garmerix.AI is recording and/or listening for scam " +
                    "patterns during a speakerphone call."
        }
        manager.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Only ACTION_STOP is checked by onStartCommand; any other action starts a session.
         */
        const val ACTION_START = "ai.garmerix.guardian.callanalysis.action.START"
        const val ACTION_STOP = "ai.garmerix.guardian.callanalysis.action.STOP"

        const val EXTRA_IS_VOIP = "ai.garmerix.guardian.callanalysis.extra.IS_VOIP"

        private const val TAG = "CallAnalysis"

        /**
         * Shared by startForeground and every notify call, so there is only ever one status
         * notification.
         */
        private const val NOTIFICATION_ID = 2001

        private const val CHANNEL_ID = "garmerix_call_analysis_status"

        private const val PREFER_TRANSCRIPT_OVER_RECORDING = true
    }
}
