package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.callanalysis.asr.AsrEngine
import ai.garmerix.guardian.callanalysis.asr.AsrEngineId
import ai.garmerix.guardian.callanalysis.asr.AsrModelRegistry
import ai.garmerix.guardian.callanalysis.asr.AsrModelSpec
import ai.garmerix.guardian.callanalysis.asr.AsrPerfSnapshot
import ai.garmerix.guardian.callanalysis.asr.AsrSettings
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.StorageService

/**
 * On-device ASR engine backed by Vosk.
 *
 * Streaming, partial-then-final transcript model: Vosk emits incremental
 * partial hypotheses while speech is in progress and a final result once
 * it has committed to an utterance boundary.
 *
 * Lifecycle: [startFromMic] (own AudioRecord) or [startFedMode] (PCM pushed
 * in through [feedPcm]) starts a session, [stop] ends it. The loaded native
 * [Model] is cached for the process (see `cachedModel` / `altCachedModels`);
 * only the `AudioRecord`, the capture/decode threads and the `Recognizer`
 * are created and released per session.
 *
 * Threading model:
 *     - Capture thread (`captureLoop`): ONLY reads AudioRecord, copies each
 *       chunk, and offers it to `pcmQueue`. It never touches the Recognizer.
 *     - Decode thread (`decodeLoop`): drains `pcmQueue` in order and is the
 *       only thread that calls into the Recognizer while a session runs.
 *     - `pcmQueue` is bounded. If the backlog grows past
 *       `QUEUE_TARGET_SAMPLES` (slower-than-real-time decode), the OLDEST
 *       buffers are dropped to keep the most recent audio, the drop is
 *       counted for telemetry, and the recognizer is reset at the gap.
 *
 * Latency feedback: every `PERF_LOG_INTERVAL_SAMPLES` captured samples
 * (~5s of audio) a perf line is logged and an [AsrPerfSnapshot] is reported
 * via [onPerf] and `AsrSettings.recordPerf`.
 *
 * Threading for callbacks: [onChunk] fires from the decode thread (or the
 * thread calling [stop]); [onStatus] is posted to the main looper for
 * failures and fired directly on the calling thread otherwise.
 */
class VoskTranscriber(
    private val context: Context,
    private val onChunk: (text: String, isFinal: Boolean) -> Unit,
    private val onStatus: (listening: Boolean, errorMessage: String?) -> Unit,
    private val onPerf: (AsrPerfSnapshot) -> Unit = { },
    private val requestedModelId: String = AsrModelRegistry.BIG_EN_IN.modelId,
    /**
     * Invoked once a [switchModel] request settles: with the new spec after
     * the swap lands on the decode thread, or with the unchanged current
     * spec if the switch could not be carried out.
     */
    private val onModelSwitched: (AsrModelSpec) -> Unit = { },
) : AsrEngine {

    companion object {
        private const val TAG = "CallAnalysis"

        /**
         * Loads and caches [modelId]'s model so a later real session reuses
         * it instead of cold-loading. Uses a throwaway VoskTranscriber so the
         * same resolution chain as [beginModelLoad] runs, without ever
         * starting any capture hardware.
         */
        fun prewarm(context: Context, modelId: String) {
            // For Hindi the cache is altCachedModels, read under modelLock. The start-up cache is
            // two volatiles read without it. A miss only costs a load attempt, because the load
            // paths check their caches again.
            val alreadyCached = if (modelId == AsrModelRegistry.HI_SMALL.modelId) {
                synchronized(modelLock) { altCachedModels.containsKey(modelId) }
            } else {
                cachedModel != null && cachedModelId == modelId
            }
            if (alreadyCached) {
                Log.i(TAG, "[Vosk] prewarm() skipped — modelId=$modelId already cached")
                return
            }
            val app = context.applicationContext
            // onChunk/onStatus are intentionally no-ops: prewarm must never
            // start capture, listen, or surface any scoring-relevant callback.
            VoskTranscriber(
                context = app,
                onChunk = { _, _ -> },
                onStatus = { _, _ -> },
                requestedModelId = modelId,
            ).prewarmInternal()
        }

        /**
         * Float for the Recognizer constructor, Int for AudioRecord; both must stay the same rate.
         */
        private const val SAMPLE_RATE_HZ = 16000f
        private const val SAMPLE_RATE_HZ_INT = 16000

        // Sized to minimum Android AudioRecord buffer * 4 for stable streaming reads.
        private const val BUFFER_SIZE_MULTIPLIER = 4
        private const val MIN_BUFFER_FLOOR_BYTES = 8000 // 0.25s of 16-bit mono at 16kHz
        // How long stop() waits for each worker thread to exit.
        private const val CAPTURE_JOIN_TIMEOUT_MS = 1500L

        // Hard cap on queued buffers; QUEUE_TARGET_SAMPLES normally trims
        // the backlog before this is reached.
        private const val QUEUE_CAPACITY_BUFFERS = 100

        // Target queue backlog (samples, 10s of audio). Decode thread can fall this far
        // behind before we drop oldest buffers to keep latency bounded.
        private const val QUEUE_TARGET_SAMPLES = 10L * SAMPLE_RATE_HZ_INT
        // Fed chunks are re-batched into buffers of this size (200ms at 16kHz).
        private const val FED_COALESCE_TARGET_SAMPLES = 3200
        private const val FED_COALESCE_STALE_MS = 250L
        /**
         * Bounds only the switch thread's wait; decoding continues on the current model meanwhile.
         */
        private const val SWITCH_UNPACK_TIMEOUT_MS = 30_000L

        // Poll timeout so the decode thread notices stop() quickly and can
        // flush stale fed audio while the queue is idle.
        private const val DECODE_POLL_TIMEOUT_MS = 200L

        // Log perf snapshots this often during active streaming (in captured samples).
        private const val PERF_LOG_INTERVAL_SAMPLES = 5L * SAMPLE_RATE_HZ_INT

        /**
         * Used as both source and target folder name in StorageService.unpack.
         */
        private const val HINDI_MODEL_ASSET_SUBDIR = "model-hi"
        private const val MODEL_ASSET_SUBDIR = "model"

        // Process-wide cache of the model resolved by [beginModelLoad]'s
        // non-Hindi path, reused by later sessions requesting the same
        // modelId. Written only under [modelLock], and never overwritten once set.
        @Volatile
        private var cachedModel: Model? = null
        @Volatile
        private var cachedModelId: String? = null

        /**
         * Models resolved for the Hindi path or for a mid-session
         * [switchModel], keyed by AsrModelRegistry modelId. Each entry is
         * loaded at most once per process and then reused instantly.
         */
        private val altCachedModels = HashMap<String, Model>()
        /** Guards [altCachedModels], the [cachedModel] fill, and the in-flight load bookkeeping. */
        private val modelLock = Any()
        // True while one instance is resolving the start-up model; other
        // instances queue a waiter in [modelLoadWaiters] instead of loading
        // again. Set and cleared under [modelLock].
        @Volatile
        private var modelLoadInFlight = false
        // Guarded by [modelLock]: [completeModelLoad] drains this under the
        // lock, [beginModelLoad] appends a waiter under the lock, so the two
        // can never race. Waiters are always invoked OUTSIDE the lock, over
        // a drained local copy.
        private val modelLoadWaiters = ArrayList<(Model?) -> Unit>()

        /** Bundled asset folders [resolveSwitchModel] can unpack as a last resort. */
        private val SWITCHABLE_ASSET_SUBDIRS = mapOf(
            AsrModelRegistry.SMALL_EN_IN.modelId to MODEL_ASSET_SUBDIR,
            AsrModelRegistry.HI_SMALL.modelId to HINDI_MODEL_ASSET_SUBDIR,
        )

        /**
         * Resolves the [Model] for a mid-session switch, off the decode
         * thread: the process caches first (instant), then an installed
         * copy, then the bundled assets (unpacked, waiting at most
         * [SWITCH_UNPACK_TIMEOUT_MS]). A null return means "can't switch to
         * this right now" — the session stays on its current model.
         */
        private fun resolveSwitchModel(appContext: Context, targetSpec: AsrModelSpec): Model? {
            val targetModelId = targetSpec.modelId
            // Process-cache check FIRST — instant by definition.
            synchronized(modelLock) {
                altCachedModels[targetModelId]?.let {
                    Log.i(TAG, "[VoskSwitch] $targetModelId already cached in this process — switching instantly")
                    return it
                }
                // The start-up model lives in [cachedModel], not in
                // [altCachedModels], so check it directly too.
                if (cachedModelId == targetModelId) {
                    cachedModel?.let {
                        Log.i(TAG, "[VoskSwitch] $targetModelId is the process-cached model — switching instantly")
                        return it
                    }
                }
            }
            // AsrModelRegistry install — can mean loading a large model from disk.
            val installedDir = runCatching {
                AsrModelRegistry.installedDir(appContext, targetModelId)
            }.getOrElse {
                Log.w(TAG, "[VoskSwitch] installedDir($targetModelId) threw", it)
                null
            }
            if (installedDir != null) {
                val installedLoaded = runCatching { Model(installedDir.absolutePath) }
                    .onFailure { Log.w(TAG, "[VoskSwitch] installed $targetModelId failed to load — trying the bundled copy", it) }
                    .getOrNull()
                if (installedLoaded != null) {
                    synchronized(modelLock) { altCachedModels[targetModelId] = installedLoaded }
                    Log.i(TAG, "[VoskSwitch] resolved $targetModelId from ${installedDir.absolutePath}")
                    return installedLoaded
                }
            }
            // Bundled assets — unpack asynchronously but block this
            // (already-background) thread on the result, bounded so a dead
            // callback can never wedge the switch thread forever.
            val assetSubdir = SWITCHABLE_ASSET_SUBDIRS[targetModelId] ?: run {
                Log.w(TAG, "[VoskSwitch] $targetModelId is neither cached, installed, nor bundled in assets — cannot switch to it")
                return null
            }
            val latch = CountDownLatch(1)
            val holder = AtomicReference<Model?>(null)
            runCatching {
                StorageService.unpack(
                    appContext,
                    assetSubdir,
                    assetSubdir,
                    { loaded ->
                        synchronized(modelLock) { altCachedModels[targetModelId] = loaded }
                        holder.set(loaded)
                        latch.countDown()
                    },
                    { error ->
                        Log.w(TAG, "[VoskSwitch] bundled $targetModelId (assets/$assetSubdir) failed to unpack", error)
                        latch.countDown()
                    },
                )
            }.onFailure {
                Log.w(TAG, "[VoskSwitch] StorageService.unpack threw synchronously for $targetModelId", it)
                return null
            }
            val finished = runCatching {
                latch.await(SWITCH_UNPACK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            }.getOrElse {
                Log.w(TAG, "[VoskSwitch] interrupted while unpacking $targetModelId", it)
                Thread.currentThread().interrupt()
                false
            }
            if (!finished) {
                Log.w(TAG, "[VoskSwitch] unpacking $targetModelId did not finish within ${SWITCH_UNPACK_TIMEOUT_MS}ms — abandoning this switch")
                return null
            }
            holder.get()?.let {
                Log.i(TAG, "[VoskSwitch] resolved $targetModelId from bundled assets/$assetSubdir")
                return it
            }
            return null
        }
    }

    // An unknown requestedModelId falls back to BIG_EN_IN. Loader, decode and switch threads all
    // write this while others read it, hence volatile.
    @Volatile
    override var spec: AsrModelSpec =
        AsrModelRegistry.specFor(requestedModelId) ?: AsrModelRegistry.BIG_EN_IN
        private set

    // Stays 0 until the calibrator marks a frame as voice.
    override fun lastAudibleAudioAtMillis(): Long = lastAudibleAudioMillis

    @Volatile private var audioRecord: AudioRecord? = null
    @Volatile private var wantsRunning = false
    @Volatile private var lastAudibleAudioMillis = 0L
    // Wall-clock start of this session's perf window, set by resetPerfCounters().
    @Volatile private var sessionStartMs = 0L

    /** Which feed delivers PCM this session — set before capture, never changes mid-session. */
    @Volatile private var captureMode: CaptureMode = CaptureMode.MIC
    /**
     * Fed-mode only: guards the idle→listening edge so [onStatus]`(true)`
     * fires exactly once per session, on whichever [feedPcm] call arrives
     * first. Mic mode tracks the same edge with a local flag in [captureLoop].
     */
    @Volatile private var announcedListeningFed: Boolean = false

    @Volatile private var captureThreadRunning = false
    private var captureThread: Thread? = null

    @Volatile private var decodeThreadRunning = false
    private var decodeThread: Thread? = null

    /** Last partial text emitted — used to diff against the next partial. */
    @Volatile private var lastEmittedPartial: String = ""

    /** Running transcript log (finals only), logged at [stop]. */
    private val transcriptLog = StringBuilder()

    /**
     * Bounded hand-off queue between the capture/feed side and the decode
     * thread. Holds PCM buffers awaiting Vosk decode work.
     *
     * Bounded to [QUEUE_CAPACITY_BUFFERS] chunks; the backlog is normally
     * trimmed to [QUEUE_TARGET_SAMPLES] first. On overflow the OLDEST
     * buffer is dropped to keep latency bounded.
     */
    private val pcmQueue = ArrayBlockingQueue<ShortArray>(QUEUE_CAPACITY_BUFFERS)
    private val queuedSamples = AtomicLong(0)
    // Set whenever buffers are dropped from [pcmQueue] — a DISCONTINUITY in
    // what the recognizer was promised as one continuous stream. The decode
    // thread then flushes and resets the recognizer before the next buffer,
    // so the gap lands as an utterance boundary instead of being glued
    // across as one phantom utterance.
    private val streamDiscontinuous = AtomicBoolean(false)

    private val fedCoalesceLock = Any()
    // Fed-mode re-batching state, guarded by [fedCoalesceLock].
    private var fedCoalesceBuffer: ShortArray? = null
    private var fedCoalesceFill = 0
    private var fedCoalesceLastAppendMs = 0L

    // pcmQueue itself is not cleared here; stop() empties it. The coalesce buffer keeps its array,
    // and old samples are overwritten as fill restarts from 0.
    private fun resetQueueState() {
        queuedSamples.set(0)
        streamDiscontinuous.set(false)
        synchronized(fedCoalesceLock) {
            fedCoalesceFill = 0
            fedCoalesceLastAppendMs = 0L
        }
    }

    private fun resetSwitchState() {
        pendingSwitch.set(null)
        switchInFlightModelId.set(null)
    }

    // Per-session perf counters (reset at startFromMic/startFedMode). Mutated
    // by different threads (capturedSamples by capture/feed side;
    // decodedSamples/totalDecodeMs by decode thread) — all atomics.
    private fun resetPerfCounters() {
        capturedSamples.set(0)
        decodedSamples.set(0)
        droppedBuffers.set(0)
        totalDecodeMs.set(0)
        sessionStartMs = System.currentTimeMillis()
    }

    /**
     * Monotonically incremented by [startFromMic], [startFedMode],
     * [prewarmInternal] and [stop]. Captured into every async load/switch
     * path so any work that completes after a [stop] call is discarded.
     * [wantsRunning]=false alone isn't a sufficient check because a new
     * session could have set [wantsRunning] back to true in between;
     * comparing generation values rejects that stale case.
     */
    private val generation = AtomicInteger(0)
    /**
     * One queued, not-yet-applied model switch. Set by the background
     * resolver thread once a switch target is ready; CONSUMED by the decode
     * thread ([applyPendingModelSwitch]) at the next decode-loop iteration.
     * The buffer queue (audio) is never flushed for it: queued chunks
     * decode on the new model.
     */
    private class PendingModelSwitch(val model: Model, val spec: AsrModelSpec)
    private val pendingSwitch = AtomicReference<PendingModelSwitch?>(null)
    /**
     * Model id of the switch currently being resolved or applied. Set in
     * switchModel() before the resolver starts, cleared once the swap lands,
     * fails, or the session ends. Only one switch may be in flight at a time.
     */
    private val switchInFlightModelId = AtomicReference<String?>(null)

    /** Ambient-noise calibration and per-frame audibility; drives [lastAudibleAudioMillis]. */
    private val ambientCalibrator = AudioActivityDetector.AmbientCalibrator()
    /** Speech gate for mic capture: once calibrated, only utterance-shaped chunks are queued. */
    private val speechGate = AudioActivityDetector.SpeechGate(sampleRateHz = SAMPLE_RATE_HZ_INT)
    /** Set once the calibration telemetry event has been emitted for this session. */
    @Volatile private var calibrationTelemetryEmitted = false

    @Volatile private var recognizer: Recognizer? = null
    private val capturedSamples = AtomicLong(0)
    private val decodedSamples = AtomicLong(0)
    private val droppedBuffers = AtomicInteger(0)
    private val totalDecodeMs = AtomicLong(0)

    enum class CaptureMode { MIC, FED }

    /**
     * Starts recognition from the microphone with the configured Vosk
     * model. Returns immediately; model loading, Recognizer construction
     * and AudioRecord start happen on background threads.
     */
    override fun startFromMic() {
        if (wantsRunning) return
        wantsRunning = true
        captureMode = CaptureMode.MIC
        lastEmittedPartial = ""
        transcriptLog.setLength(0)
        lastAudibleAudioMillis = 0L
        ambientCalibrator.reset()
        speechGate.reset()
        calibrationTelemetryEmitted = false
        resetPerfCounters()
        resetQueueState()
        resetSwitchState()

        // Increment generation — any in-flight callbacks from a previous
        // session carry the old generation value and will see a mismatch.
        val myGeneration = generation.incrementAndGet()
        Log.i(TAG, "[Vosk] startFromMic() requested (generation=$myGeneration)")
        Log.i(TAG, "[AsrSession] engine=${AsrEngineId.VOSK} model=${requestedModelId} lang=${spec.languages} source=mic")
        onStatus(false, "Loading offline speech model…")

        beginModelLoad(myGeneration)
    }

    /**
     * Fed lifecycle: no [AudioRecord] is created or owned here in this
     * mode — audio arrives via [feedPcm] instead. Reuses the exact same
     * model-load/decode-thread pipeline [startFromMic] uses; the only
     * difference is that [onModelReady] skips [startCapture] (see
     * [captureMode]).
     */
    override fun startFedMode() {
        if (wantsRunning) return
        wantsRunning = true
        captureMode = CaptureMode.FED
        announcedListeningFed = false
        lastEmittedPartial = ""
        transcriptLog.setLength(0)
        lastAudibleAudioMillis = 0L
        ambientCalibrator.reset()
        speechGate.reset()
        calibrationTelemetryEmitted = false
        resetPerfCounters()
        resetQueueState()
        resetSwitchState()

        // Increment generation — any in-flight callbacks from a previous
        // session carry the old generation value and will see a mismatch.
        val myGeneration = generation.incrementAndGet()
        Log.i(TAG, "[Vosk] startFedMode() requested (generation=$myGeneration) — fed-PCM mode, no AudioRecord")
        Log.i(TAG, "[AsrSession] engine=${AsrEngineId.VOSK} model=${requestedModelId} lang=${spec.languages} source=fed")
        onStatus(false, "Loading offline speech model…")

        beginModelLoad(myGeneration)
    }

    /**
     * Loads/caches this instance's configured model without ever starting
     * capture, decoding, or any scoring/notification path — see
     * [Companion.prewarm]. Reuses the real [beginModelLoad] path with
     * `prewarmOnly = true` so the cache-fill logic stays in one place.
     */
    private fun prewarmInternal() {
        // The throwaway instance never calls stop(), so its generation checks always pass and the
        // load runs to completion.
        val myGeneration = generation.incrementAndGet()
        Log.i(TAG, "[Vosk] prewarm() requested (generation=$myGeneration, modelId=${requestedModelId})")
        beginModelLoad(myGeneration, prewarmOnly = true)
    }

    /** Posts [onStatus] to the main looper. */
    internal fun postStatus(listening: Boolean, errorMessage: String?) {
        Handler(Looper.getMainLooper()).post { onStatus(listening, errorMessage) }
    }

    /**
     * Entry point for model loading — branches on [requestedModelId]:
     *   - Hindi: resolved on a background thread via [resolveAndLoadModel]
     *     (never from [cachedModel]).
     *   - anything else: reuse [cachedModel] if it holds the requested
     *     model, otherwise a single loader resolves it while concurrent
     *     requests wait for its result.
     */
    private fun beginModelLoad(myGeneration: Int, prewarmOnly: Boolean = false) {
        DetectionTelemetry.emit("model.resolve", "modelId" to requestedModelId)
        // Hindi requests never set modelLoadInFlight or join the waiter list; their cache is
        // altCachedModels.
        if (requestedModelId == AsrModelRegistry.HI_SMALL.modelId) {
            Log.i(TAG, "[Vosk] model load starting — resolving Hindi model on background thread (generation=$myGeneration, prewarmOnly=$prewarmOnly)")
            Thread(
                { resolveAndLoadModel(myGeneration, prewarmOnly) },
                "VoskModelLoad",
            ).start()
            return
        }
        // Reuse the cross-session [cachedModel] when it holds the requested model.
        val priorSessionModel = cachedModel
        val priorSessionModelId = cachedModelId
        // Both fields are written once under modelLock, model before id. A reader that catches
        // them in between sees a null id and just takes the load path.
        if (priorSessionModel != null && priorSessionModelId == requestedModelId) {
            Log.i(TAG, "[Vosk] model already cached from a previous session (id=$priorSessionModelId) — skipping model resolution")
            spec = AsrModelRegistry.specFor(priorSessionModelId) ?: spec
            DetectionTelemetry.emit(
                "model.ready",
                "modelId" to priorSessionModelId,
                "ms" to 0L.toString(),
            )
            if (prewarmOnly) {
                Log.i(TAG, "[Vosk] prewarm() cache hit (id=$priorSessionModelId) — nothing to warm, stopping here")
                return
            }
            onModelReady(priorSessionModel, myGeneration)
            return
        }

        // Only one instance resolves the model at a time: a request arriving
        // while a load is in flight queues a waiter, which [completeModelLoad]
        // wakes with the result. Deciding "load myself" vs "queue a waiter"
        // under [modelLock] keeps a finishing load from missing a waiter.
        val iAmLoader: Boolean
        synchronized(modelLock) {
            if (modelLoadInFlight) {
                // The waiter runs later, from completeModelLoad on the loader's thread, not on
                // this caller's thread.
                modelLoadWaiters += { model -> onModelLoadWaiterReady(model, myGeneration, prewarmOnly) }
                iAmLoader = false
            } else {
                modelLoadInFlight = true
                iAmLoader = true
            }
        }
        if (!iAmLoader) {
            Log.i(TAG, "[Vosk] model resolution already in flight on another instance — waiting for it (generation=$myGeneration, prewarmOnly=$prewarmOnly)")
            return
        }
        Log.i(TAG, "[Vosk] model load starting — resolving big/staged/bundled model on background thread (generation=$myGeneration, prewarmOnly=$prewarmOnly)")
        Thread(
            { resolveAndLoadModel(myGeneration, prewarmOnly) },
            "VoskModelLoad",
        ).start()
    }

    /**
     * Runs on the thread that called [completeModelLoad], once the
     * in-flight load this instance was waiting on reported back.
     * [resolved] is the model that load produced, or null if it failed —
     * in which case this instance retries resolution itself.
     */
    private fun onModelLoadWaiterReady(resolved: Model?, myGeneration: Int, prewarmOnly: Boolean = false) {
        if (resolved != null) {
            // Adopt the spec of the model the loader cached.
            spec = AsrModelRegistry.specFor(cachedModelId ?: requestedModelId) ?: spec
            if (prewarmOnly) {
                Log.i(TAG, "[Vosk] prewarm() joined an in-flight resolution that finished (id=$cachedModelId) — nothing further to do")
            } else {
                onModelReady(resolved, myGeneration)
            }
        } else {
            // Null also covers a load abandoned by a stopped session. The retry here may make this
            // instance the new loader.
            Log.w(TAG, "[Vosk] in-flight model resolution this instance was waiting on failed — retrying resolution (generation=$myGeneration, prewarmOnly=$prewarmOnly)")
            beginModelLoad(myGeneration, prewarmOnly)
        }
    }

    /**
     * Ends the in-flight load: clears [modelLoadInFlight], drains the
     * waiter list under [modelLock], and notifies every waiter with
     * [resolved] (null on failure) outside the lock. A throwing waiter is
     * logged and does not stop the others.
     */
    private fun completeModelLoad(resolved: Model?) {
        // Waiters run after the lock is released, so a waiter that re-enters beginModelLoad can
        // take modelLock and become the next loader without deadlock.
        val toNotify = synchronized(modelLock) {
            modelLoadInFlight = false
            val copy = modelLoadWaiters.toList()
            modelLoadWaiters.clear()
            copy
        }
        toNotify.forEach { waiter ->
            runCatching { waiter(resolved) }
                .onFailure { Log.w(TAG, "[Vosk] model-load waiter threw", it) }
        }
    }

    /**
     * Runs on a background thread. Honors the small-model override flag
     * first, then dispatches on [requestedModelId]: Hindi, the bundled small
     * English model, or the big-model resolution chain.
     */
    private fun resolveAndLoadModel(myGeneration: Int, prewarmOnly: Boolean = false) {
        // The override wins for every requested id, Hindi included.
        val loadStartMs = System.currentTimeMillis()
        val appContext = context.applicationContext
        if (BigModelProvisioner.isSmallModelForced(appContext)) {
            Log.i(TAG, "[Vosk] small-model override flag present — using bundled model")
            loadBundledModel(appContext, myGeneration, loadStartMs, prewarmOnly)
            return
        }
        when (requestedModelId) {
            AsrModelRegistry.HI_SMALL.modelId ->
                resolveHindiModel(appContext, myGeneration, loadStartMs, prewarmOnly)
            AsrModelRegistry.SMALL_EN_IN.modelId -> {
                Log.i(TAG, "[Vosk] explicit picker selection — using bundled small English model")
                loadBundledModel(appContext, myGeneration, loadStartMs, prewarmOnly)
            }
            else -> resolveBigModelLegacyChain(appContext, myGeneration, loadStartMs, prewarmOnly)
        }
    }

    /**
     * Big-model resolution chain, checked in order:
     *  1. Already installed — load it, no install step at all.
     *  2. A staged big-model zip exists — install it first, then use the result.
     *  3. Otherwise — fall back to the BUNDLED small model so the app stays
     *     fully functional.
     * The fallback is also used if steps 1-2 fail (the install threw, or
     * produced a directory [Model] rejected) — a broken big-model attempt
     * must never leave the app unable to transcribe at all.
     */
    private fun resolveBigModelLegacyChain(appContext: Context, myGeneration: Int, loadStartMs: Long, prewarmOnly: Boolean = false) {
            // Rule for this chain: every return that does not hand off to handleModelLoaded or
            // loadBundledModel must call completeModelLoad(null). Otherwise modelLoadInFlight
            // stays true and every later start-up request queues as a waiter that is never woken.
            val installedDir = BigModelProvisioner.installedModelDir(appContext)
            val fallbackReason: String
            if (installedDir != null) {
                // Re-check before touching the model at all — stop() can be
                // called while we were off the main thread above.
                if (myGeneration != generation.get()) {
                    Log.i(TAG, "[Vosk] stop() already called — abandoning model load before loading installed BIG model (generation=$myGeneration, current=${generation.get()})")
                    completeModelLoad(null)
                    return
                }
                val installedLoaded = runCatching { Model(installedDir.absolutePath) }
                    .onFailure { Log.w(TAG, "[Vosk] installed BIG model failed to load", it) }
                    .getOrNull()
                if (installedLoaded != null) {
                    Log.i(TAG, "[Vosk] using BIG model at ${installedDir.absolutePath}")
                    handleModelLoaded(installedLoaded, myGeneration, loadStartMs, AsrModelRegistry.BIG_EN_IN, prewarmOnly)
                    return
                }
                fallbackReason = "installed big model failed to load"
            } else {
                val stagedZip = BigModelProvisioner.stagedZip(appContext)
                if (stagedZip != null) {
                    if (myGeneration != generation.get()) {
                        Log.i(TAG, "[Vosk] stop() already called — abandoning model load before staged big-model install (generation=$myGeneration, current=${generation.get()})")
                        completeModelLoad(null)
                        return
                    }
                    // Posts each distinct percent once; a callback repeating the same value posts
                    // nothing. The counter is a local captured by the lambda.
                    var lastReportedPercent = -1
                    val freshInstall = runCatching {
                        BigModelProvisioner.install(appContext, stagedZip) { percent ->
                            if (percent != lastReportedPercent) {
                                lastReportedPercent = percent
                                postStatus(false, "Installing offline speech model… $percent%")
                            }
                        }
                    }.getOrElse {
                        Log.w(TAG, "[Vosk] staged big-model install threw", it)
                        null
                    }
                    // Checked again after the install, since stop() can arrive while it runs.
                    if (myGeneration != generation.get()) {
                        Log.i(TAG, "[Vosk] stop() called during big-model install — abandoning (generation=$myGeneration, current=${generation.get()})")
                        completeModelLoad(null)
                        return
                    }
                    if (freshInstall != null) {
                        val loaded = runCatching { Model(freshInstall.absolutePath) }
                            .onFailure { Log.w(TAG, "[Vosk] freshly-installed BIG model failed to load", it) }
                            .getOrNull()
                        if (loaded != null) {
                            Log.i(TAG, "[Vosk] using BIG model (freshly installed) at ${freshInstall.absolutePath}")
                            // The staged zip is deleted only after its installed copy loads, so a
                            // failed install or load leaves it in place for another attempt.
                            BigModelProvisioner.deleteStagedZip(appContext)
                            handleModelLoaded(loaded, myGeneration, loadStartMs, AsrModelRegistry.BIG_EN_IN, prewarmOnly)
                            return
                        }
                        fallbackReason = "freshly-installed big model failed to load"
                    } else {
                        fallbackReason = "staged big-model zip failed to install"
                    }
                } else {
                    fallbackReason = "no big model staged or installed"
                }
            }

            if (myGeneration != generation.get()) {
                Log.i(TAG, "[Vosk] stop() already called — abandoning model load before bundled-model fallback (generation=$myGeneration, current=${generation.get()})")
                completeModelLoad(null)
                return
            }
            Log.i(TAG, "[Vosk] falling back to bundled small model ($fallbackReason)")
            loadBundledModel(appContext, myGeneration, loadStartMs, prewarmOnly)
        }

    /**
     * Hindi resolution, mirroring [resolveBigModelLegacyChain]'s structure:
     * the process cache ([altCachedModels]) first, then an installed copy,
     * then a staged zip (installed on the spot), and finally the model
     * bundled in assets/[HINDI_MODEL_ASSET_SUBDIR]/.
     */
    private fun resolveHindiModel(appContext: Context, myGeneration: Int, loadStartMs: Long, prewarmOnly: Boolean = false) {
        // Returns true, after logging, once stop() or a newer session has moved the generation
        // past this load. The Hindi path never set modelLoadInFlight, so it has no
        // completeModelLoad(null) to call.
        fun abandon(message: String): Boolean {
            if (myGeneration != generation.get()) {
                Log.i(TAG, "[Vosk] $message (generation=$myGeneration, current=${generation.get()})")
                return true
            }
            return false
        }

        if (abandon("stop() already called — abandoning Hindi model load")) return
        val registrySpec = AsrModelRegistry.HI_SMALL
        synchronized(modelLock) { altCachedModels[registrySpec.modelId] }?.let { cached ->
            Log.i(TAG, "[Vosk] Hindi model already cached from a previous session — skipping resolution")
            handleAltModelLoaded(cached, myGeneration, loadStartMs, registrySpec, prewarmOnly)
            return
        }

        val installedDir = AsrModelRegistry.installedDir(appContext, registrySpec.modelId)
        val fallbackReason: String
        if (installedDir != null) {
            val installedLoaded = runCatching { Model(installedDir.absolutePath) }
                .onFailure { Log.w(TAG, "[Vosk] installed Hindi model failed to load", it) }
                .getOrNull()
            if (installedLoaded != null) {
                Log.i(TAG, "[Vosk] using Hindi model at ${installedDir.absolutePath}")
                synchronized(modelLock) { altCachedModels[registrySpec.modelId] = installedLoaded }
                handleAltModelLoaded(installedLoaded, myGeneration, loadStartMs, registrySpec, prewarmOnly)
                return
            }
            fallbackReason = "installed Hindi model failed to load"
        } else {
            val stagedZip = AsrModelRegistry.stagedZip(appContext, registrySpec.modelId)
            if (stagedZip != null) {
                if (abandon("stop() already called — abandoning Hindi model install")) return
                var lastReportedPercent = -1
                val freshInstall = runCatching {
                    AsrModelRegistry.install(appContext, registrySpec.modelId, stagedZip) { percent ->
                        if (percent != lastReportedPercent) {
                            lastReportedPercent = percent
                            postStatus(false, "Installing ${registrySpec.displayName}… $percent%")
                        }
                    }
                }.getOrElse {
                    Log.w(TAG, "[Vosk] staged Hindi-model install threw", it)
                    null
                }
                if (abandon("stop() called during Hindi model install — abandoning")) return
                if (freshInstall != null) {
                    val loaded = runCatching { Model(freshInstall.absolutePath) }
                        .onFailure { Log.w(TAG, "[Vosk] freshly-installed Hindi model failed to load", it) }
                        .getOrNull()
                    if (loaded != null) {
                        Log.i(TAG, "[Vosk] using Hindi model (freshly installed) at ${freshInstall.absolutePath}")
                        AsrModelRegistry.deleteStagedZip(appContext, registrySpec.modelId)
                        synchronized(modelLock) { altCachedModels[registrySpec.modelId] = loaded }
                        handleAltModelLoaded(loaded, myGeneration, loadStartMs, registrySpec, prewarmOnly)
                        return
                    }
                    fallbackReason = "freshly-installed Hindi model failed to load"
                } else {
                    fallbackReason = "Hindi model zip failed to install"
                }
            } else {
                fallbackReason = "Hindi model not installed and no zip staged (adb push vosk-hi-model.zip)"
            }
        }

        if (abandon("stop() already called — abandoning model load before bundled-Hindi fallback")) return
        Log.i(TAG, "[Vosk] Hindi model not installed/staged ($fallbackReason) — using the bundled Hindi model in assets/$HINDI_MODEL_ASSET_SUBDIR/")
        loadBundledHindiModel(appContext, myGeneration, loadStartMs, prewarmOnly)
    }

    /**
     * Unpacks and runs the Hindi model BUNDLED in
     * assets/[HINDI_MODEL_ASSET_SUBDIR]/. If even that fails, falls all the
     * way through to the English default via [loadBundledModel] — a picked
     * language must degrade, not go silent.
     */
    private fun loadBundledHindiModel(appContext: Context, myGeneration: Int, loadStartMs: Long, prewarmOnly: Boolean = false) {
        val registrySpec = AsrModelRegistry.HI_SMALL
        // Both unpack callbacks run asynchronously. On success the model is cached in
        // altCachedModels before handleAltModelLoaded, so a later switch or Hindi request reuses
        // it. On failure the English model goes through handleModelLoaded like any start-up model.
        runCatching {
            StorageService.unpack(
                appContext,
                HINDI_MODEL_ASSET_SUBDIR,
                HINDI_MODEL_ASSET_SUBDIR,
                { loaded ->
                    Log.i(TAG, "[Vosk] using bundled Hindi model (assets/$HINDI_MODEL_ASSET_SUBDIR)")
                    synchronized(modelLock) { altCachedModels[registrySpec.modelId] = loaded }
                    handleAltModelLoaded(loaded, myGeneration, loadStartMs, registrySpec, prewarmOnly)
                },
                { error ->
                    Log.w(TAG, "[Vosk] bundled Hindi model failed to unpack — falling back to bundled ENGLISH model", error)
                    loadBundledModel(appContext, myGeneration, loadStartMs, prewarmOnly)
                },
            )
        }.onFailure {
            Log.w(TAG, "[Vosk] bundled Hindi StorageService.unpack threw synchronously — falling back to bundled ENGLISH model", it)
            loadBundledModel(appContext, myGeneration, loadStartMs, prewarmOnly)
        }
    }

    /**
     * The bundled small English model: kicks off an async
     * [StorageService.unpack] that extracts [MODEL_ASSET_SUBDIR] to private
     * app storage and loads it.
     */
    private fun loadBundledModel(appContext: Context, myGeneration: Int, loadStartMs: Long, prewarmOnly: Boolean = false) {
        try {
            StorageService.unpack(
                appContext,
                MODEL_ASSET_SUBDIR,
                MODEL_ASSET_SUBDIR,
                { loadedModel: Model ->
                    handleModelLoaded(loadedModel, myGeneration, loadStartMs, AsrModelRegistry.SMALL_EN_IN, prewarmOnly)
                },
                { exception: java.io.IOException ->
                    handleModelLoadFailed(exception, myGeneration)
                },
            )
        } catch (exception: Throwable) {
            // StorageService.unpack can itself throw (not just report via
            // its callbacks).
            Log.w(TAG, "[Vosk] StorageService.unpack threw synchronously", exception)
            // Waiters get null and retry resolution themselves.
            completeModelLoad(null)
            wantsRunning = false
            postStatus(false, "Could not load offline speech model.")
        }
    }

    private fun handleModelLoaded(
        loadedModel: Model,
        myGeneration: Int,
        loadStartMs: Long,
        resolvedSpec: AsrModelSpec,
        prewarmOnly: Boolean = false,
    ) {
        val loadMs = System.currentTimeMillis() - loadStartMs
        Log.i(TAG, "[Vosk] model ready in ${loadMs}ms${if (prewarmOnly) " (prewarm)" else ""}")
        // Fill [cachedModel] only when nobody has yet, never overwriting —
        // this session then uses whatever ended up cached.
        val (resolved, resolvedId) = synchronized(modelLock) {
            if (cachedModel == null) {
                cachedModel = loadedModel
                cachedModelId = resolvedSpec.modelId
            }
            cachedModel!! to (cachedModelId ?: resolvedSpec.modelId)
        }
        // The cached model may differ from the one just loaded, so map the
        // actually-cached id back to its spec.
        spec = AsrModelRegistry.specFor(resolvedId) ?: resolvedSpec
        DetectionTelemetry.emit("model.ready", "modelId" to resolvedId, "ms" to loadMs.toString())
        // Wake any instances that joined this load.
        completeModelLoad(resolved)
        if (prewarmOnly) {
            Log.i(TAG, "[Vosk] prewarm complete (modelId=$resolvedId) — cached for the next real session")
            return
        }
        onModelReady(resolved, myGeneration)
    }

    /**
     * Counterpart of [handleModelLoaded] for models kept in
     * [altCachedModels] (cached by the caller): no [cachedModel] write and
     * no load waiters to wake.
     */
    private fun handleAltModelLoaded(
        loadedModel: Model,
        myGeneration: Int,
        loadStartMs: Long,
        resolvedSpec: AsrModelSpec,
        prewarmOnly: Boolean = false,
    ) {
        val loadMs = System.currentTimeMillis() - loadStartMs
        Log.i(TAG, "[Vosk] ${resolvedSpec.displayName} ready in ${loadMs}ms${if (prewarmOnly) " (prewarm)" else ""}")
        spec = resolvedSpec
        DetectionTelemetry.emit(
            "model.ready",
            "modelId" to resolvedSpec.modelId,
            "ms" to loadMs.toString(),
        )
        if (prewarmOnly) {
            Log.i(TAG, "[Vosk] prewarm complete (modelId=${resolvedSpec.modelId}) — cached for the next real session")
            return
        }
        onModelReady(loadedModel, myGeneration)
    }

    /**
     * The bundled model failed to unpack: wakes any waiters (they retry)
     * and, unless the session already ended, reports the failure.
     */
    private fun handleModelLoadFailed(exception: java.io.IOException, myGeneration: Int) {
        Log.w(TAG, "[Vosk] model load failed", exception)
        // Waiters are woken before the generation check, so even a stale failure unblocks them.
        completeModelLoad(null) // waiters re-resolve
        if (myGeneration != generation.get()) {
            // stop() already ran — its onStatus(false, null) must stay the
            // last word.
            Log.i(TAG, "[Vosk] stale model-load-failed callback ignored (generation=$myGeneration, current=${generation.get()})")
            return
        }
        wantsRunning = false
        postStatus(false, "Could not load offline speech model" + (exception.message?.let { ": $it" } ?: "."))
    }

    /**
     * Runs on a background thread — safe to construct the Recognizer and
     * start AudioRecord without stalling the caller who started the session.
     */
    private fun onModelReady(loadedModel: Model, myGeneration: Int) {
        // Re-check before committing to the model — stop() can be called
        // at any point while we were off the main thread.
        if (myGeneration != generation.get()) {
            // Only this session's recognizer is skipped; a cached model stays cached for later
            // sessions.
            Log.i(TAG, "[Vosk] late model-ready ignored — stop() already called (generation=$myGeneration, current=${generation.get()})")
            return
        }
        val createdRecognizer = runCatching {
            Recognizer(loadedModel, SAMPLE_RATE_HZ)
        }.onFailure {
            Log.w(TAG, "[Vosk] Recognizer construction failed", it)
        }.getOrNull()

        if (createdRecognizer == null) {
            wantsRunning = false
            postStatus(false, "Could not start offline speech recognition.")
            return
        }

        val startedHere = synchronized(generation) {
            if (myGeneration != generation.get()) {
                false
            } else {
                // Assigned before the decode thread starts, so decodeLoop's first pass already sees this
                // session's recognizer.
                recognizer = createdRecognizer
                // Decode thread first, then capture — capture must not produce
                // buffers into pcmQueue before the decode thread is polling it.
                startDecodeThread()
                true
            }
        }
        if (!startedHere) {
            Log.i(TAG, "[Vosk] stop() called while the Recognizer was being built — discarding it (generation=$myGeneration, current=${generation.get()})")
            runCatching { createdRecognizer.close() }
            return
        }

        // Mic mode: start the AudioRecord capture thread right away.
        // Fed mode: nothing to start here — [feedPcm] is driven by the
        // caller and [audioRecord] stays null for this whole session.
        when (captureMode) {
            CaptureMode.MIC -> startCapture(myGeneration)
            CaptureMode.FED -> {
                Log.i(TAG, "[Vosk] fed mode ready — waiting for feedPcm() calls (generation=$myGeneration)")
            }
        }
    }

    private fun startDecodeThread() {
        decodeThreadRunning = true
        decodeThread = Thread({ decodeLoop() }, "VoskDecode").apply { start() }
        Log.i(TAG, "[Vosk] decode thread starting")
    }

    /**
     * Applies [priority] to the CURRENT thread (`setThreadPriority` targets
     * the calling thread) and logs the effective priority. A failure leaves
     * the thread at default priority rather than crashing it.
     */
    private fun applyThreadPriority(priority: Int, threadLabel: String) {
        val applyResult = runCatching { android.os.Process.setThreadPriority(priority) }
        if (applyResult.isFailure) {
            Log.w(TAG, "[Vosk] $threadLabel: Process.setThreadPriority($priority) failed — running at default priority", applyResult.exceptionOrNull())
            return
        }
        val actual = runCatching {
            android.os.Process.getThreadPriority(android.os.Process.myTid())
        }.onFailure {
            Log.w(TAG, "[Vosk] $threadLabel: Process.getThreadPriority() threw", it)
        }.getOrNull()
        Log.i(TAG, "[Vosk] $threadLabel thread priority set (requested=$priority, effective=$actual)")
    }

    /**
     * Fed-mode entry point; ignored unless a fed session is running.
     * [samples] holds PCM, [len] how many samples are valid. Mirrors
     * [captureLoop]'s calibration and accounting, then re-batches the
     * samples via [coalesceAndOfferFed]. [onStatus]`(true, null)` fires
     * exactly once per session, on the first call.
     */
    override fun feedPcm(samples: ShortArray, len: Int) {
        // Calls made while the model is still loading are accepted. Their audio waits in pcmQueue,
        // trimmed to the 10s target, until the decode thread starts.
        if (!wantsRunning || captureMode != CaptureMode.FED) return
        // len must not exceed samples.size; System.arraycopy in coalesceAndOfferFed throws
        // otherwise.
        if (len <= 0) return

        if (!announcedListeningFed) {
            announcedListeningFed = true
            Log.i(TAG, "[Vosk] fed mode receiving PCM — signalling listening")
            DetectionTelemetry.emit("listening.start")
            // Runs on the feeding thread, possibly before the model has loaded.
            onStatus(true, null)
        }

        val now = System.currentTimeMillis()
        // Same ambient-calibration + activity-detection step as captureLoop.
        val wasCalibrated = ambientCalibrator.calibrated
        val isVoice = ambientCalibrator.onFrame(samples, len, now)
        if (isVoice) lastAudibleAudioMillis = now
        if (!wasCalibrated && ambientCalibrator.calibrated) {
            emitCalibrationTelemetry()
        }

        // Counted once on the ORIGINAL (pre-coalesce) buffer, like captureLoop.
        capturedSamples.addAndGet(len.toLong())

        // Fed audio is not passed through the speech gate.
        coalesceAndOfferFed(samples, len, now)
    }

    /** Emitted once per session, when ambient calibration completes. */
    private fun emitCalibrationTelemetry() {
        // Reset to false by both start methods, so this fires once per session.
        if (calibrationTelemetryEmitted) return
        calibrationTelemetryEmitted = true
        val ambient = ambientCalibrator.ambientRms
        val threshold = ambientCalibrator.threshold
        DetectionTelemetry.emit(
            "audio.calibrated",
            "ambientRms" to "%.1f".format(ambient),
            "threshold" to "%.1f".format(threshold),
        )
        Log.i(TAG, "[Vosk] ambient calibration complete ambientRms=${"%.1f".format(ambient)} threshold=${"%.1f".format(threshold)}")
    }

    /**
     * Drops the oldest queued buffers if adding [chunk] would push the backlog past
     * [QUEUE_TARGET_SAMPLES], counting each drop and flagging a discontinuity for
     * [decodeLoop], then enqueues.
     */
    private fun offerPcm(chunk: ShortArray) {
        // The backlog is measured in samples, not buffers. QUEUE_TARGET_SAMPLES is 10 × 16000 =
        // 160000 samples. With 3200-sample fed buffers that is 50 buffers, so this time target
        // trims the queue well before the 100-buffer capacity does. Buffers smaller than 1600
        // samples hit the capacity first. If the queue is empty and one chunk alone exceeds the
        // target, poll() returns null, the loop breaks, and the chunk is still queued whole.
        val chunkSamples = chunk.size.toLong()

        // Drop oldest backlog to maintain the latency target before we even try to offer.
        while (queuedSamples.get() + chunkSamples > QUEUE_TARGET_SAMPLES) {
            val dropped = pcmQueue.poll() ?: break
            queuedSamples.addAndGet(-dropped.size.toLong())
            droppedBuffers.incrementAndGet()
            streamDiscontinuous.set(true)
        }

        // Queue at capacity: drop the oldest buffer to make room.
        if (!pcmQueue.offer(chunk)) {
            // Only reached when the buffer count, not the sample target, is exhausted. One oldest
            // buffer is removed so the retry offer has a slot. The drop is counted and marks the
            // stream discontinuous, the same as a target trim.
            val dropped = pcmQueue.poll()
            if (dropped != null) {
                queuedSamples.addAndGet(-dropped.size.toLong())
            }
            droppedBuffers.incrementAndGet()
            streamDiscontinuous.set(true)
            pcmQueue.offer(chunk)
        }

        // The offering side raises this count only after the chunk is in the queue, and decodeLoop
        // lowers it right after poll. Because the two sides update it separately, the count can
        // briefly differ from the queue's true contents.
        queuedSamples.addAndGet(chunkSamples)
    }

    /**
     * Merges fed chunks into [FED_COALESCE_TARGET_SAMPLES]-sample buffers
     * before enqueueing — fewer queue round-trips and a steadier
     * `Recognizer.acceptWaveForm` cadence.
     */
    private fun coalesceAndOfferFed(samples: ShortArray, len: Int, nowMs: Long) {
        var sourceOffset = 0
        while (sourceOffset < len) {
            val bufferToOffer: ShortArray? = synchronized(fedCoalesceLock) {
                // Allocated on first use and then reused, across sessions too; only the fill count
                // is reset.
                val pending = fedCoalesceBuffer ?: ShortArray(FED_COALESCE_TARGET_SAMPLES).also {
                    fedCoalesceBuffer = it
                }
                val space = pending.size - fedCoalesceFill
                // Copies the source in slices. Example: fill 0, len 5000. The first pass copies
                // 3200 and yields a full buffer to offer. The second pass copies 1800, leaving
                // fill=1800 for the next call or a stale flush.
                val toCopy = minOf(space, len - sourceOffset)
                System.arraycopy(samples, sourceOffset, pending, fedCoalesceFill, toCopy)
                fedCoalesceFill += toCopy
                sourceOffset += toCopy
                fedCoalesceLastAppendMs = nowMs

                if (fedCoalesceFill >= pending.size) {
                    val count = fedCoalesceFill
                    fedCoalesceFill = 0
                    // copyOf hands out a fresh array, so the pending buffer is reused for the next
                    // batch while the copy sits in pcmQueue. offerPcm runs after fedCoalesceLock
                    // is released.
                    pending.copyOf(count)
                } else {
                    null
                }
            }
            if (bufferToOffer != null) {
                offerPcm(bufferToOffer)
            }
        }
    }

    /** Flushes a coalesced fed buffer that has sat past [FED_COALESCE_STALE_MS] (trailing short run). */
    private fun flushFedCoalesceIfStale(nowMs: Long) {
        val flushed: ShortArray? = synchronized(fedCoalesceLock) {
            if (fedCoalesceFill <= 0) return@synchronized null
            // Flushes only a remainder untouched for at least FED_COALESCE_STALE_MS. The decode
            // loop checks on each empty 200ms poll, so with an idle queue a trailing fed run
            // reaches the recognizer roughly 250–450ms after the last feedPcm call.
            if (nowMs - fedCoalesceLastAppendMs < FED_COALESCE_STALE_MS) return@synchronized null
            val count = fedCoalesceFill
            val copy = fedCoalesceBuffer?.copyOf(count)
            fedCoalesceFill = 0
            copy
        }
        if (flushed != null) {
            offerPcm(flushed)
        }
    }

    /**
     * Decodes whatever PCM is still sitting in [fedCoalesceBuffer] (a
     * trailing remainder left over from [coalesceAndOfferFed]'s batching)
     * directly into [r] on the calling thread. [stop] calls this after the
     * decode thread has stopped, so nothing would drain [pcmQueue] anymore.
     */
    private fun flushFedCoalesceOnStop(r: Recognizer) {
        // stop() calls this after joining the decode thread and clearing pcmQueue. The remainder
        // is decoded here on the stop() caller's thread.
        val trailing: ShortArray? = synchronized(fedCoalesceLock) {
            val count = fedCoalesceFill
            val copy = if (count > 0) fedCoalesceBuffer?.copyOf(count) else null
            fedCoalesceFill = 0
            copy
        }
        if (trailing == null) return
        val decodeStart = System.currentTimeMillis()
        // A throwing acceptWaveForm counts as "not complete", so the partial path runs.
        val segmentComplete = runCatching { r.acceptWaveForm(trailing, trailing.size) }
            .onFailure { Log.w(TAG, "[Vosk] acceptWaveForm (trailing FED coalesce flush on stop) threw", it) }
            .getOrDefault(false)
        totalDecodeMs.addAndGet(System.currentTimeMillis() - decodeStart)
        decodedSamples.addAndGet(trailing.size.toLong())
        if (segmentComplete) {
            handleFinalResult(r)
        } else {
            handlePartialResult(r)
        }
    }

    /** Emits the recognizer's final result as a delta against the last emitted partial. */
    private fun handleFinalResult(r: org.vosk.Recognizer) {
        val finalJson = runCatching { r.result }
            .onFailure { Log.w(TAG, "[Vosk] getResult threw", it) }
            .getOrNull() ?: return
        val finalText = extractField(finalJson, "text")
        if (finalText.isNotBlank()) transcriptLog.append(finalText).append(' ')
        val delta = deltaFromLastPartial(finalText)
        lastEmittedPartial = ""
        if (delta.isNotBlank()) {
            Log.i(TAG, "[Vosk] final: \"$finalText\"")
            DetectionTelemetry.emit("asr.final", "text" to finalText)
        }
        // onChunk fires with isFinal=true even when the delta is blank, so every completed segment
        // reaches the caller. Clearing lastEmittedPartial means the next utterance's first partial
        // is forwarded whole.
        onChunk(delta, true)
    }

    /** Emits only what is new in the current partial relative to the last emitted one. */
    private fun handlePartialResult(r: org.vosk.Recognizer) {
        val partialJson = runCatching { r.partialResult }
            .onFailure { Log.w(TAG, "[Vosk] getPartialResult threw", it) }
            .getOrNull() ?: return
        val partialText = extractField(partialJson, "partial")
        val delta = deltaFromLastPartial(partialText)
        if (delta.isNotBlank()) {
            Log.i(TAG, "[Vosk] partial: \"$partialText\"")
            DetectionTelemetry.emit("asr.partial", "text" to partialText)
            onChunk(delta, false)
        }
        // Updated even when nothing was forwarded, so the next diff is taken against the newest
        // hypothesis.
        lastEmittedPartial = partialText
    }

    /**
     * Called after buffers were dropped from the queue: finalizes the
     * pending utterance and resets the recognizer before post-gap audio.
     */
    private fun handleStreamDiscontinuity(r: org.vosk.Recognizer) {
        // Runs just before the post-gap chunk is accepted. The pre-gap utterance is finalized and
        // the recognizer reset first, so the two sides of the gap never share one hypothesis.
        Log.w(TAG, "[VoskDiscontinuity] pcmQueue overrun since the last decoded buffer — flushing pending partial and resetting recognizer before decoding the next buffer")
        flushRecognizerFinal(r, reasonLabel = "discontinuity reset")
        runCatching { r.reset() }
            .onFailure { Log.w(TAG, "[Vosk] Recognizer.reset() threw after a stream discontinuity", it) }
    }

    private fun handleGateUtteranceBoundary(r: org.vosk.Recognizer) {
        // Explicit utterance boundary: the speech gate closed and the queue
        // is drained, so finalize now and start the next utterance fresh
        // instead of waiting for Vosk's own endpointing.
        Log.i(TAG, "[VoskGate] speech gate closed (hangover elapsed, queue drained) — finalizing pending utterance and resetting recognizer before the next speech-gated chunk arrives")
        flushRecognizerFinal(r, reasonLabel = "gate boundary")
        runCatching { r.reset() }.onFailure { Log.w(TAG, "[Vosk] Recognizer.reset() threw at a gate boundary", it) }
    }

    /**
     * Forces the recognizer's final result and emits it, so the pending
     * utterance completes before a reset, a model swap or teardown.
     */
    private fun flushRecognizerFinal(r: org.vosk.Recognizer, reasonLabel: String) {
        val finalJson = runCatching { r.finalResult }
            .onFailure { Log.w(TAG, "[Vosk] finalResult threw", it) }
            .getOrNull() ?: return
        val finalText = extractField(finalJson, "text")
        if (finalText.isNotBlank()) transcriptLog.append(finalText).append(' ')
        val delta = deltaFromLastPartial(finalText)
        lastEmittedPartial = ""
        if (delta.isNotBlank()) {
            Log.i(TAG, "[Vosk] flushed trailing final ($reasonLabel): \"$finalText\"")
        }
        // Same contract as handleFinalResult: exactly one onChunk(…, true) per call, possibly with
        // a blank delta. It runs on the caller's thread. That is the decode thread for gate
        // boundaries, discontinuities and switches, and the stop() caller's thread at teardown.
        onChunk(delta, true)
    }

    /** Runs [block], logging and returning null if it throws. */
    private inline fun safeCall(what: String, block: () -> String?): String? {
        return try {
            block()
        } catch (t: Throwable) {
            Log.w(TAG, "[Vosk] $what threw", t)
            null
        }
    }

    // A malformed JSON or a missing field yields "", which callers treat as no new text.
    private fun extractField(json: String, field: String): String {
        return runCatching { JSONObject(json).optString(field, "") }
            .onFailure { Log.w(TAG, "[Vosk] failed to parse recognizer JSON (field=$field): $json", it) }
            .getOrDefault("")
    }

    /**
     * Vosk partials are cumulative within an utterance — each one re-sends
     * the whole hypothesis, not just the new word(s). Emitting the full
     * partial every time would feed the downstream keyword matcher heavily
     * duplicated text, so we diff against the last partial we emitted and
     * only forward what's newly appended.
     */
    private fun deltaFromLastPartial(current: String): String {
        // Example: last "hello how", current "Hello how are you" gives "are you", since the
        // comparison ignores case. If the hypothesis was revised, only words after the common
        // prefix are returned: last "hello how", current "hello who are" gives "who are". An empty
        // current gives "". A blank last partial returns current untrimmed.
        if (lastEmittedPartial.isBlank()) return current
        val previousWords = lastEmittedPartial.trim().split(Regex("\\s+"))
        val currentWords = current.trim().split(Regex("\\s+"))
        var commonPrefixLen = 0
        while (commonPrefixLen < previousWords.size &&
            commonPrefixLen < currentWords.size &&
            previousWords[commonPrefixLen].equals(currentWords[commonPrefixLen], ignoreCase = true)
        ) {
            commonPrefixLen++
        }
        return currentWords.drop(commonPrefixLen).joinToString(" ")
    }

    /**
     * Builds the capture [AudioRecord] and starts the capture thread. Called
     * from [onModelReady]; failures are reported via [postStatus].
     */
    private fun startCapture(myGeneration: Int) {
        // Re-verify generation — stop() may have been called while the
        // Recognizer was being constructed.
        if (myGeneration != generation.get()) {
            Log.i(TAG, "[Vosk] stop() already called before capture could start — abandoning")
            return
        }
        // Only the mic path checks this; fed mode never reaches startCapture.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "[Vosk] RECORD_AUDIO not granted — cannot start capture")
            wantsRunning = false
            postStatus(false, "Microphone permission is required for offline speech recognition.")
            return
        }

        val minBufferSizeBytes = runCatching {
            AudioRecord.getMinBufferSize(
                SAMPLE_RATE_HZ_INT,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
        }.onFailure {
            Log.w(TAG, "[Vosk] getMinBufferSize threw", it)
        }.getOrDefault(-1)

        // getMinBufferSize reports failure as a negative code (ERROR, ERROR_BAD_VALUE), and the
        // runCatching fallback is -1, so <= 0 covers every failure.
        if (
            minBufferSizeBytes == AudioRecord.ERROR ||
            minBufferSizeBytes == AudioRecord.ERROR_BAD_VALUE ||
            minBufferSizeBytes <= 0
        ) {
            Log.w(TAG, "[Vosk] this device cannot capture 16kHz mono PCM16 (getMinBufferSize=$minBufferSizeBytes)")
            wantsRunning = false
            postStatus(false, "This device cannot capture audio in the format offline speech recognition requires.")
            return
        }

        // Example: a device minimum of 1280 bytes × 4 = 5120, which is below the floor, so 8000
        // bytes (4000 samples, 250ms) are used. A minimum of 3840 gives 15360 bytes.
        val bufferSizeBytes = maxOf(minBufferSizeBytes * BUFFER_SIZE_MULTIPLIER, MIN_BUFFER_FLOOR_BYTES)
        val audioRecordInstance = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE_HZ_INT,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeBytes,
            )
        }.onFailure {
            Log.w(TAG, "[Vosk] AudioRecord construction failed", it)
        }.getOrNull()

        if (audioRecordInstance == null) {
            wantsRunning = false
            postStatus(false, "Could not start microphone capture for offline speech recognition.")
            return
        }
        if (audioRecordInstance.state != AudioRecord.STATE_INITIALIZED) {
            Log.w(TAG, "[Vosk] AudioRecord failed to initialize (state=${audioRecordInstance.state})")
            wantsRunning = false
            postStatus(false, "Could not initialize microphone capture for offline speech recognition.")
            runCatching { audioRecordInstance.release() }
            return
        }

        // Published before startRecording so stop() can find and release it. Each failure path
        // below releases it and clears the field itself.
        audioRecord = audioRecordInstance
        runCatching { audioRecordInstance.startRecording() }
            .onFailure {
                Log.w(TAG, "[Vosk] AudioRecord.startRecording() threw", it)
                wantsRunning = false
                postStatus(false, "Could not start microphone capture for offline speech recognition.")
                runCatching { audioRecordInstance.release() }
                audioRecord = null
                return
            }

        // Without this check, a startRecording() that silently failed (e.g.
        // the mic is already claimed by another client) would leave
        // captureLoop() spinning on read() with no PCM and no error.
        if (audioRecordInstance.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            Log.w(TAG, "[Vosk] AudioRecord did not enter RECORDING state (mic busy/contended?)")
            wantsRunning = false
            postStatus(false, "Could not start microphone capture — the microphone may be in use.")
            runCatching { audioRecordInstance.stop() }
            runCatching { audioRecordInstance.release() }
            audioRecord = null
            return
        }

        // Each read asks for the whole buffer, e.g. 4000 samples (250ms) at the 8000-byte floor.
        val readBufferSizeSamples = bufferSizeBytes / 2 // PCM_16BIT = 2 bytes per sample
        captureThreadRunning = true
        Log.i(TAG, "[Vosk] capture thread starting")
        captureThread = Thread({ captureLoop(audioRecordInstance, readBufferSizeSamples) }, "VoskCapture")
            .apply { start() }
    }

    private fun captureLoop(record: AudioRecord, bufferSizeShorts: Int) {
        applyThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO, "VoskCapture")
        val readBuffer = ShortArray(bufferSizeShorts)
        // Listening is signalled on the first non-empty read.
        var firstBufferSeen = false
        // The loop ends when either flag drops, on a read exception, or on a negative read code.
        // None of these exits is reported through onStatus.
        while (captureThreadRunning && wantsRunning) {
            val readCount = try {
                record.read(readBuffer, 0, bufferSizeShorts)
            } catch (t: Throwable) {
                Log.w(TAG, "[Vosk] AudioRecord.read threw — stopping capture", t)
                break
            }
            when {
                readCount < 0 -> {
                    Log.w(TAG, "[Vosk] AudioRecord.read returned error code $readCount — stopping capture")
                    break
                }
                // A zero-length read is retried without signalling listening or touching
                // calibration.
                readCount == 0 -> continue
                else -> {
                    if (!firstBufferSeen) {
                        firstBufferSeen = true
                        Log.i(TAG, "[Vosk] capture producing audio — signalling listening")
                        DetectionTelemetry.emit("listening.start")
                        // Fires on the capture thread, once per session, and only after real
                        // samples arrive. A mic that opens but yields nothing never reports
                        // listening.
                        onStatus(true, null)
                    }
                    val now = System.currentTimeMillis()
                    val wasCalibrated = ambientCalibrator.calibrated
                    val isVoice = ambientCalibrator.onFrame(readBuffer, readCount, now)
                    if (isVoice) lastAudibleAudioMillis = now
                    if (!wasCalibrated && ambientCalibrator.calibrated) {
                        emitCalibrationTelemetry()
                    }
                    // readBuffer is overwritten by the next read, so each queued chunk must be its
                    // own copy of the first readCount samples.
                    val chunk = readBuffer.copyOfRange(0, readCount)
                    capturedSamples.addAndGet(readCount.toLong())
                    // Until calibration completes, every buffer is queued;
                    // afterwards only what the speech gate lets through.
                    if (ambientCalibrator.calibrated) {
                        // The gate may yield zero, one or several pieces per read. capturedSamples
                        // counts the whole read, so it exceeds decodedSamples by gated-out audio,
                        // dropped audio and the backlog.
                        for (piece in speechGate.accept(chunk, isVoice, now)) offerPcm(piece)
                    } else {
                        offerPcm(chunk)
                    }
                }
            }
        }
        Log.i(TAG, "[Vosk] capture thread exiting")
    }

    /** Drains [pcmQueue] in order and feeds the single [recognizer]; also applies queued model switches. */
    private fun decodeLoop() {
        // Raising the decode thread's priority lets it drain pcmQueue fast
        // enough to avoid drops.
        applyThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO, "VoskDecode")
        // The threshold advances by one interval per decoded chunk and is compared with CAPTURED
        // samples, not decoded ones. 80000 samples is 5s at 16kHz. If capturedSamples jumps from
        // 79000 to 170000, lines fire on the next two decoded chunks (for 80000 and 160000).
        var nextPerfLogAtSamples = PERF_LOG_INTERVAL_SAMPLES
        // The switch check runs at the top of every pass, idle passes included. A queued switch
        // therefore lands within one poll timeout (200ms) even when no audio arrives.
        while (decodeThreadRunning) {
            // Model swaps happen here, between buffers, on the only thread
            // that feeds the recognizer.
            applyPendingModelSwitch()
            val chunk = try {
                pcmQueue.poll(DECODE_POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                Log.w(TAG, "[Vosk] decode thread interrupted while polling queue", e)
                Thread.currentThread().interrupt()
                // Exits with the interrupt flag restored. stop() still finalizes and closes the
                // recognizer afterwards.
                break
            }

            // The poll timed out with the queue empty for DECODE_POLL_TIMEOUT_MS. Both idle duties
            // run only here, never between back-to-back chunks.
            if (chunk == null) {
                // Idle — push out a fed remainder that has sat too long.
                flushFedCoalesceIfStale(System.currentTimeMillis())
                // Adaptive gate boundary: the hangover has elapsed AND the
                // queue is empty, so this utterance is complete — finalize
                // it explicitly.
                val recognizerAtBoundary = recognizer
                // pcmQueue.isEmpty() is checked again because a chunk may have arrived after the
                // timeout. checkAndClearJustClosed() comes last in the &&, so the gate's closed
                // edge is consumed only when the boundary will actually be handled.
                if (recognizerAtBoundary != null && pcmQueue.isEmpty() && speechGate.checkAndClearJustClosed()) {
                    handleGateUtteranceBoundary(recognizerAtBoundary)
                }
                continue
            }
            // Decremented straight after poll and before any early continue, so skipped chunks
            // leave the count too.
            queuedSamples.addAndGet(-chunk.size.toLong())

            // A chunk polled while no recognizer is set is discarded, not requeued.
            val rec = recognizer ?: continue

            // Handle a gap from dropped buffers before decoding post-gap audio.
            if (streamDiscontinuous.compareAndSet(true, false)) {
                // compareAndSet reads and clears the flag in one step. Drops that happen after
                // this point set it again, and the recognizer is reset again before the following
                // chunk.
                handleStreamDiscontinuity(rec)
            }

            val decodeStart = System.currentTimeMillis()
            val segmentComplete = runCatching { rec.acceptWaveForm(chunk, chunk.size) }
                .onFailure { Log.w(TAG, "[Vosk] acceptWaveForm threw", it) }
                .getOrDefault(false)
            totalDecodeMs.addAndGet(System.currentTimeMillis() - decodeStart)
            decodedSamples.addAndGet(chunk.size.toLong())

            if (segmentComplete) {
                handleFinalResult(rec)
            } else {
                handlePartialResult(rec)
            }

            // Perf line every [PERF_LOG_INTERVAL_SAMPLES] captured samples
            // (~5s of audio at 16kHz).
            if (capturedSamples.get() >= nextPerfLogAtSamples) {
                Log.i(TAG, "[VoskPerf] ${perfLogLine()}")
                emitPerfSnapshot(isSessionSummary = false)
                nextPerfLogAtSamples += PERF_LOG_INTERVAL_SAMPLES
            }
        }
        Log.i(TAG, "[Vosk] decode thread exiting")
    }

    /**
     * Requests a mid-session switch to [modelId]. Only QUEUES work: the
     * model is resolved on a background thread ([resolveSwitchModel]), the
     * actual swap runs on the decode thread ([applyPendingModelSwitch]),
     * and the audio queue is never flushed. Returns false when the request
     * is ignored.
     */
    override fun switchModel(modelId: String): Boolean {
        // Returns true only when a resolver thread was started. The outcome arrives later through
        // onModelSwitched, never through this return value.
        val target = AsrModelRegistry.specFor(modelId) ?: run {
            Log.w(TAG, "[VoskSwitch] ignoring switchModel($modelId) — not a known model spec")
            return false
        }
        if (!wantsRunning) {
            Log.w(TAG, "[VoskSwitch] ignoring switchModel($modelId) — no session is running")
            return false
        }
        if (modelId == spec.modelId && pendingSwitch.get() == null && switchInFlightModelId.get() == null) {
            Log.i(TAG, "[VoskSwitch] switchModel($modelId) is already the active model — nothing to do")
            return false
        }
        // Single-flight guard: reject any new request while one is being
        // resolved or applied.
        if (!switchInFlightModelId.compareAndSet(null, modelId)) {
            Log.w(TAG, "[VoskSwitch] ignoring switchModel($modelId) — a switch to ${switchInFlightModelId.get()} is already in flight")
            return false
        }
        val fromId = spec.modelId
        // The resolver compares this generation after resolving, so stop() during a slow load, or
        // stop() plus a new start, discards the result. A model read from disk or assets still
        // stays in altCachedModels.
        val capturedGeneration = generation.get()
        Log.i(TAG, "[VoskSwitch] switch requested $fromId -> $modelId (generation=$capturedGeneration)")
        DetectionTelemetry.emit("model.switch.request", "from" to fromId, "to" to modelId)

        val appContext = context.applicationContext
        Thread({
            val resolved = resolveSwitchModel(appContext, target)
            // Each exit of this thread either clears switchInFlightModelId or hands off to
            // pendingSwitch. If the id were left set, every later switchModel call would be
            // rejected. An abandoned switch fires no onModelSwitched.
            if (capturedGeneration != generation.get() || !wantsRunning) {
                Log.i(TAG, "[VoskSwitch] session ended while $modelId was resolving — abandoning the switch")
                switchInFlightModelId.set(null)
                return@Thread
            }
            if (resolved == null) {
                Log.w(TAG, "[VoskSwitch] could not resolve $modelId — staying on $fromId")
                DetectionTelemetry.emit("model.switch.failed", "to" to modelId)
                switchInFlightModelId.set(null)
                // Report the unchanged spec so the caller can settle its UI.
                runCatching { onModelSwitched(spec) }
                    .onFailure { Log.w(TAG, "[Vosk] onModelSwitched callback threw", it) }
            } else {
                // switchInFlightModelId stays set until applyPendingModelSwitch consumes this on
                // the decode thread.
                pendingSwitch.set(PendingModelSwitch(resolved, target))
                Log.i(TAG, "[VoskSwitch] $modelId resolved — queued for the decode thread to apply")
                // No callback here — the decode thread fires onModelSwitched
                // once the swap actually lands (applyPendingModelSwitch).
            }
        }, "VoskModelSwitch").start()
        return true
    }

    /**
     * Runs on the decode thread at its loop top: consume a queued switch
     * by creating the new-model Recognizer and swapping it in.
     *
     * Swap sequence:
     *   1. construct the Recognizer for the new model,
     *   2. flush the OLD recognizer's trailing FINAL — the current
     *      utterance COMPLETES on the engine that heard it,
     *   3. assign the new Recognizer, close the old one,
     *   4. the buffer queue is untouched (queued audio decodes on the NEW
     *      model).
     *
     * If the new Recognizer can't be built, the session stays on the
     * current model and [onModelSwitched] receives the current spec.
     */
    private fun applyPendingModelSwitch() {
        // getAndSet consumes a queued switch exactly once, even if stop() clears pendingSwitch at
        // the same moment.
        val pending = pendingSwitch.getAndSet(null) ?: return
        val oldRecognizer = recognizer
        if (oldRecognizer == null) {
            Log.w(TAG, "[VoskSwitch] no recognizer to swap — dropping the pending switch to ${pending.spec.modelId}")
            switchInFlightModelId.set(null)
            return
        }
        // Built before anything touches the old recognizer, so a failed build leaves the running
        // session as it was.
        val newRecognizer = runCatching {
            Recognizer(pending.model, SAMPLE_RATE_HZ)
        }.onFailure {
            Log.w(TAG, "[VoskSwitch] Recognizer construction failed for ${pending.spec.modelId} — staying on ${spec.modelId}", it)
        }.getOrNull()
        if (newRecognizer == null) {
            switchInFlightModelId.set(null)
            runCatching { onModelSwitched(spec) }
                .onFailure { Log.w(TAG, "[Vosk] onModelSwitched callback threw", it) }
            return
        }
        val fromId = spec.modelId
        // perfLogLine also emits a perf telemetry event, so each switch adds one to the periodic
        // ones.
        Log.i(TAG, "[VoskPerf] SWITCH ${perfLogLine()}")
        // 1. The utterance in progress COMPLETES on the engine that heard it.
        flushRecognizerFinal(oldRecognizer, reasonLabel = "model switch to ${pending.spec.modelId}")
        // 2. New engine, fresh context.
        recognizer = newRecognizer
        // Closed only after its final has been flushed and recognizer already points at the
        // replacement.
        runCatching { oldRecognizer.close() }
            .onFailure { Log.w(TAG, "[VoskSwitch] closing the outgoing recognizer threw", it) }
        // spec changes only here, after the swap, so onModelSwitched and later perf snapshots
        // carry the new id.
        spec = pending.spec
        switchInFlightModelId.set(null)
        Log.i(TAG, "[VoskSwitch] ASR model switched $fromId -> ${pending.spec.modelId} " +
            "mid-session (queued audio kept, transcript continues, scoring state untouched)")
        DetectionTelemetry.emit("model.switch", "from" to fromId, "to" to pending.spec.modelId)
        runCatching { onModelSwitched(pending.spec) }
            .onFailure { Log.w(TAG, "[Vosk] onModelSwitched callback threw", it) }
    }

    /**
     * Reports current perf counters via [onPerf] and [AsrSettings.recordPerf].
     * [isSessionSummary] marks the end-of-session reading. Callback failures
     * are logged, never propagated into the decode path.
     */
    private fun emitPerfSnapshot(isSessionSummary: Boolean) {
        val captured = capturedSamples.get()
        val decoded = decodedSamples.get()
        val decodeTimeMs = totalDecodeMs.get()
        // Example: 80000 captured samples is 5.0s. 2500ms of decode time over 5.0s decoded gives
        // rtf 0.5. Above 1.0 decoding is slower than real time, the backlog grows, and offerPcm
        // starts dropping.
        val capturedAudioSeconds = captured / SAMPLE_RATE_HZ.toDouble()
        val decodedAudioSeconds = decoded / SAMPLE_RATE_HZ.toDouble()
        val totalDecodeSeconds = decodeTimeMs / 1000.0
        val rtf = if (decodedAudioSeconds > 0.0) totalDecodeSeconds / decodedAudioSeconds else 0.0

        val snapshot = AsrPerfSnapshot(
            engine = AsrEngineId.VOSK,
            modelId = spec.modelId,
            rtf = rtf,
            capturedSeconds = capturedAudioSeconds,
            decodedSeconds = decodedAudioSeconds,
            droppedBuffers = droppedBuffers.get(),
            decodeTimeSeconds = totalDecodeSeconds,
            isSessionSummary = isSessionSummary,
        )
        runCatching { onPerf(snapshot) }.onFailure { Log.w(TAG, "[Vosk] onPerf callback threw", it) }
        runCatching { AsrSettings.recordPerf(snapshot) }.onFailure { Log.w(TAG, "[Vosk] AsrSettings.recordPerf threw", it) }
    }

    /** Single-line perf summary for periodic and teardown logs; also emits a perf telemetry event. */
    private fun perfLogLine(): String {
        val captured = capturedSamples.get()
        val decoded = decodedSamples.get()
        val dropped = droppedBuffers.get()
        val decodeTime = totalDecodeMs.get()
        val capturedSeconds = captured.toDouble() / SAMPLE_RATE_HZ
        val decodedSeconds = decoded.toDouble() / SAMPLE_RATE_HZ
        val decodeSeconds = decodeTime / 1000.0
        val rtf = if (decodedSeconds > 0.0) decodeSeconds / decodedSeconds else 0.0
        // Amount of audio held back by the speech gate.
        val gatedSamples = speechGate.gatedSamples
        val totalSamples = speechGate.totalSamples
        val gatedSeconds = gatedSamples / SAMPLE_RATE_HZ.toDouble()
        // Guards the division before the gate has seen any samples.
        val gatedPercent = if (totalSamples > 0) {
            gatedSamples.toDouble() * 100.0 / totalSamples
        } else {
            0.0
        }
        DetectionTelemetry.emit(
            "perf",
            "rtf" to "%.2f".format(rtf),
            "dropped" to dropped.toString(),
            "decodeMs" to decodeTime.toString(),
            "gatedPct" to "%.1f".format(gatedPercent),
        )
        // Example: 32000 queued samples shows as ~2.0s of the 10s target.
        val queueSeconds = queuedSamples.get().toDouble() / SAMPLE_RATE_HZ
        return "captured=%.1fs decoded=%.1fs dropped=%dbuf decodeTime=%.1fs rtf=%.2f queue=%dbuf(~%.1fs/%.0fs) gated=%.1fs(%.1f%%)".format(
            capturedSeconds,
            decodedSeconds,
            dropped,
            decodeSeconds,
            rtf,
            pcmQueue.size,
            queueSeconds,
            QUEUE_TARGET_SAMPLES.toDouble() / SAMPLE_RATE_HZ_INT,
            gatedSeconds,
            gatedPercent,
        )
    }

    override fun stop() {
        Log.i(TAG, "[Vosk] stop() requested (mode=$captureMode)")
        // There is no running check. On an idle instance this still logs the transcript, emits a
        // summary snapshot and calls onStatus(false, null). The generation bump happens before any
        // join, so load and switch threads that check it afterwards back out.
        wantsRunning = false
        announcedListeningFed = false
        // Invalidates any in-flight model-load or switch work still holding
        // the old generation value.
        synchronized(generation) { generation.incrementAndGet() }

        // Order matters. The capture thread is joined before its AudioRecord is stopped and
        // released, and the decode thread is joined before the recognizer is flushed and closed
        // here.
        captureThreadRunning = false
        val captureThreadToJoin = captureThread
        captureThread = null
        if (captureThreadToJoin != null) {
            // Each join waits up to CAPTURE_JOIN_TIMEOUT_MS, so stop() can block its caller for up
            // to 3s in total.
            runCatching { captureThreadToJoin.join(CAPTURE_JOIN_TIMEOUT_MS) }
                .onFailure {
                    Log.w(TAG, "[Vosk] interrupted while joining capture thread", it)
                    Thread.currentThread().interrupt()
                }
            if (captureThreadToJoin.isAlive) {
                Log.w(TAG, "[Vosk] capture thread did not exit within ${CAPTURE_JOIN_TIMEOUT_MS}ms — abandoning it")
            }
        }

        val recordToStop = audioRecord
        audioRecord = null
        if (recordToStop != null) {
            runCatching { recordToStop.stop() }
            runCatching { recordToStop.release() }
        }

        decodeThreadRunning = false
        val decodeThreadToJoin = decodeThread
        decodeThread = null
        if (decodeThreadToJoin != null) {
            runCatching { decodeThreadToJoin.join(CAPTURE_JOIN_TIMEOUT_MS) }
                .onFailure {
                    Log.w(TAG, "[Vosk] interrupted while joining decode thread", it)
                    Thread.currentThread().interrupt()
                }
            if (decodeThreadToJoin.isAlive) {
                Log.w(TAG, "[Vosk] decode thread did not exit within ${CAPTURE_JOIN_TIMEOUT_MS}ms — abandoning it")
            }
        }

        // Discard anything still queued — the session is over.
        pcmQueue.clear()
        // Audio still queued at stop() is dropped undecoded; only the fed coalesce remainder
        // reaches the recognizer.
        queuedSamples.set(0)
        // A queued-but-unapplied model switch dies with the session.
        pendingSwitch.set(null)
        switchInFlightModelId.set(null)

        val recognizerToClose = recognizer
        recognizer = null
        // The fed remainder is decoded before the final flush so its words land in the last final.
        // Both emit onChunk on the stop() caller's thread.
        if (recognizerToClose != null) {
            // A fed remainder shy of the coalesce target still gets one
            // final decode before the recognizer closes.
            flushFedCoalesceOnStop(recognizerToClose)
            // Finalize once here, after the decode thread has stopped.
            flushRecognizerFinal(recognizerToClose, reasonLabel = "stop")
            runCatching { recognizerToClose.close() }
        }

        logFullTranscript()

        // sessionStartMs is 0 only on an instance that never started, in which case elapsed reads
        // 0.0.
        val sessionElapsedSeconds = if (sessionStartMs > 0) {
            (System.currentTimeMillis() - sessionStartMs) / 1000.0
        } else {
            0.0
        }
        Log.i(TAG, "[VoskPerf] SESSION ${perfLogLine()} elapsed=${"%.1f".format(sessionElapsedSeconds)}s")
        emitPerfSnapshot(isSessionSummary = true)

        Log.i(TAG, "[Vosk] stopped — recognizer + AudioRecord released (cached model retained for next session)")
        // Called directly on the stop() caller's thread, not posted to the main looper.
        onStatus(false, null)
    }

    private fun logFullTranscript() {
        val transcript = transcriptLog.toString().trim()
        Log.i(TAG, "[Vosk] full transcript: \"$transcript\"")
    }
}
