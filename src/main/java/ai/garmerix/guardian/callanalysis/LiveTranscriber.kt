package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.callanalysis.asr.WordDeltaTracker
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * Continuous live transcription over the platform [SpeechRecognizer]: one recogniser session per
 * utterance, restarted after each result. Partial hypotheses are reduced to their new words with
 * [WordDeltaTracker] and handed on as `(chunk, isFinal = false)`; a final result closes the
 * utterance with `isFinal = true`.
 *
 * The on-device recogniser is preferred; the online one is used only when cloud fallback is
 * allowed. With a [sharedAudio] source (Android 13+), each session reads the call's shared capture
 * stream through a pipe ([RecognizerAudioSession.PfdFedRecognizerSession]); when that stream turns
 * out unusable, the source is told so and the recogniser captures from the mic itself.
 * After [MAX_CONSECUTIVE_ERRORS] failed sessions in a row it stops and calls [onGaveUp].
 * Called on the main thread; the recogniser calls back there.
 */
class LiveTranscriber(
    private val context: Context,
    private val onTranscriptChunk: (String, Boolean) -> Unit,
    private val onRecognizerState: (Boolean, String?) -> Unit,
    private val onGaveUp: () -> Unit = {},
    private val onModeSelected: (Boolean) -> Unit = {},
    private val sharedAudio: SharedAudioSource? = null,
) {

    /** The call's shared capture stream, handed to the recogniser one pipe per session. */
    interface SharedAudioSource {
        fun nextPipeReadEnd(): ParcelFileDescriptor?
        fun onSharedStreamUnavailable()
        fun detachCurrentPipe()
        fun voicedMillisFedThisSession(): Long
        fun hadPipeStallThisSession(): Boolean
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val deltaTracker = WordDeltaTracker()
    private var recognizer: SpeechRecognizer? = null
    private var running = false
    private var consecutiveErrors = 0
    private var sharedAudioUsable = sharedAudio != null
    private var sessionUsesPipe = false

    /** Starts (or restarts, after [stop] or giving up) continuous recognition. */
    fun start() {
        if (running) return
        val onDevice = isAvailable(context)
        val created = runCatching {
            if (onDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            } else {
                SpeechRecognizer.createSpeechRecognizer(context)
            }
        }.onFailure { Log.w(TAG, "[LiveTranscriber] could not create recognizer", it) }.getOrNull()
        if (created == null) {
            onRecognizerState(false, "Speech recognition could not be started.")
            onGaveUp()
            return
        }
        created.setRecognitionListener(listener)
        recognizer = created
        running = true
        consecutiveErrors = 0
        onModeSelected(onDevice)
        listen()
    }

    fun stop() {
        running = false
        mainHandler.removeCallbacks(listenAgain)
        if (sessionUsesPipe) sharedAudio?.detachCurrentPipe()
        recognizer?.runCatching { cancel(); destroy() }
        recognizer = null
        deltaTracker.onUtteranceEnd()
    }

    private fun listen() {
        val r = recognizer ?: return
        if (!running) return
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, CallAnalysisRepository.languageOption.value.tag)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        audioSessionForNextListen().attachTo(intent)
        deltaTracker.onUtteranceEnd()
        runCatching { r.startListening(intent) }.onFailure {
            Log.w(TAG, "[LiveTranscriber] startListening failed", it)
            onSessionError("Speech recognition could not start listening.")
        }
    }

    private fun audioSessionForNextListen(): RecognizerAudioSession {
        val source = sharedAudio
        sessionUsesPipe = false
        if (source == null || !sharedAudioUsable || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return RecognizerAudioSession.MicOwnedRecognizerSession
        }
        val readEnd = source.nextPipeReadEnd() ?: run {
            abandonSharedAudio("no pipe from the shared capture")
            return RecognizerAudioSession.MicOwnedRecognizerSession
        }
        sessionUsesPipe = true
        return RecognizerAudioSession.PfdFedRecognizerSession(readEnd)
    }

    /** The shared stream is not usable for recognition: the recogniser takes the mic itself. */
    private fun abandonSharedAudio(reason: String) {
        val source = sharedAudio ?: return
        if (!sharedAudioUsable) return
        sharedAudioUsable = false
        Log.w(TAG, "[LiveTranscriber] shared audio stream unusable ($reason) — recogniser uses its own mic")
        if (sessionUsesPipe) source.detachCurrentPipe()
        source.onSharedStreamUnavailable()
    }

    /** Ends the current session and starts the next one. */
    private fun restart() {
        if (!running) return
        if (sessionUsesPipe) sharedAudio?.detachCurrentPipe()
        mainHandler.postDelayed(listenAgain, RESTART_DELAY_MS)
    }

    private val listenAgain = Runnable { listen() }

    private fun onSessionError(message: String) {
        consecutiveErrors += 1
        onRecognizerState(false, message)
        if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
            Log.w(TAG, "[LiveTranscriber] giving up after $consecutiveErrors consecutive errors")
            stop()
            onGaveUp()
        } else {
            restart()
        }
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            onRecognizerState(true, null)
        }

        override fun onPartialResults(partialResults: Bundle?) {
            val text = firstResult(partialResults) ?: return
            val delta = deltaTracker.delta(text)
            if (delta.isNotBlank()) onTranscriptChunk(delta, false)
        }

        override fun onResults(results: Bundle?) {
            consecutiveErrors = 0
            val text = firstResult(results).orEmpty()
            onTranscriptChunk(deltaTracker.delta(text), true)
            restart()
        }

        override fun onError(error: Int) {
            when (error) {
                // Nothing was said in this session: not a failure, unless the recogniser heard
                // nothing of a pipe that carried voice (it ignores the shared stream).
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                    val source = sharedAudio
                    if (sessionUsesPipe && source != null &&
                        (source.hadPipeStallThisSession() || source.voicedMillisFedThisSession() >= VOICED_MS_WITHOUT_TEXT)
                    ) {
                        abandonSharedAudio("voice fed but nothing recognised")
                    }
                    onTranscriptChunk("", true)
                    restart()
                }
                SpeechRecognizer.ERROR_AUDIO -> {
                    if (sessionUsesPipe) abandonSharedAudio("recogniser could not read the pipe")
                    onSessionError("Microphone unavailable for live transcription.")
                }
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                    onRecognizerState(false, "Microphone permission is missing.")
                    stop()
                    onGaveUp()
                }
                else -> onSessionError("Speech recognition error ($error).")
            }
        }

        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private fun firstResult(bundle: Bundle?): String? =
        bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

    companion object {
        private const val TAG = "CallAnalysis"
        private const val MAX_CONSECUTIVE_ERRORS = 5
        private const val RESTART_DELAY_MS = 250L
        /** Voice fed through the pipe in one session with no text back: the stream is ignored. */
        private const val VOICED_MS_WITHOUT_TEXT = 3_000L
        /** Audio never leaves the device unless this is on (off: privacy). */
        private const val CLOUD_FALLBACK_ALLOWED = false

        /** An on-device recogniser exists. */
        fun isAvailable(ctx: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx) }.getOrDefault(false)

        /** Some (possibly online) recogniser exists. */
        fun isOnlineAvailable(ctx: Context): Boolean =
            runCatching { SpeechRecognizer.isRecognitionAvailable(ctx) }.getOrDefault(false)

        fun isCloudFallbackAllowed(ctx: Context): Boolean = CLOUD_FALLBACK_ALLOWED

        /** Live transcription can run: on-device, or online where cloud fallback is allowed. */
        fun isAnyAvailable(ctx: Context): Boolean =
            isAvailable(ctx) || (isOnlineAvailable(ctx) && isCloudFallbackAllowed(ctx))
    }
}
