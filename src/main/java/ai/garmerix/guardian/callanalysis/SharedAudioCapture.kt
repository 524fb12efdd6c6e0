package ai.garmerix.guardian.callanalysis

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Single call-long audio capture (16 kHz mono PCM16).
 *
 * A capture thread reads one [AudioRecord] into a 50-chunk (~5 s) ring
 * ([ringData]/[ringLen]) and serves two consumers:
 *  - a **file writer** thread, the sole writer of the call's WAV file. Each
 *    chunk is copied into a buffer from a pre-allocated pool and queued; if the
 *    pool or the queue is exhausted the chunk is dropped from the file rather
 *    than stalling capture. The WAV header is patched every 10 s and on [stop].
 *  - a **feeder** thread that writes ring chunks into the pipe handed out by
 *    [rotatePipeForNewSession]. On each attach it first replays the chunks
 *    since the last delivered one (bounded by the ring) and then follows live
 *    audio. [detachCurrentPipe] drops the pipe while file recording continues.
 *
 * Per-attach counters ([voicedMillisFedThisSession], [hadPipeStallThisSession])
 * are reset on every attach. [lastDeliveredSeq] is carried across attaches so a
 * new session resumes right after the previous session's last chunk.
 */
class SharedAudioCapture(
    private val context: Context,
    /**
     * Posted to the main thread when capture can't deliver usable audio: both
     * sources stayed silent at call start, the MIC retry could not start, or
     * the pipe stalled after accepting data (Signal A).
     */
    private val onFatalCaptureFailure: () -> Unit = {},
) {

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun fireFatalCaptureFailure() {
        // The callback always runs on the main thread. runCatching keeps a throwing callback from
        // reaching the main looper.
        mainHandler.post {
            runCatching { onFatalCaptureFailure() }
        }
    }

    @Volatile private var audioRecord: AudioRecord? = null
    private var outputFile: File? = null
    private var raf: RandomAccessFile? = null

    @Volatile private var pcmBytesWritten: Long = 0L
    @Volatile private var running = false

    /** True once capture runs on the MIC source instead of VOICE_RECOGNITION. */
    @Volatile private var usingMicFallbackSource: Boolean = false
    private var startMillis: Long = 0L

    // ---- File writer (capture thread → file writer) -----------------------
    // Capture copies each chunk into a pooled buffer and offers it without
    // blocking; an empty pool or a full queue drops the chunk from the file.
    private val filePool = ConcurrentLinkedQueue<ByteArray>().apply {
        repeat(FILE_QUEUE_CAPACITY + FILE_POOL_HEADROOM) { add(ByteArray(CHUNK_BYTES)) }
    }
    private data class FileChunk(val buffer: ByteArray, val length: Int)
    private val fileQueue = ArrayBlockingQueue<FileChunk>(FILE_QUEUE_CAPACITY)
    private var fileWriterThread: Thread? = null

    // ---- Feeder ring (capture thread → pipe) ------------------------------
    // `ringHeadSeq` is the sequence number of the next chunk to be captured;
    // chunk `seq` lives in slot `seq % RING_SIZE` until it is overwritten
    // RING_SIZE chunks later.
    private val ringData = Array(RING_SIZE) { ByteArray(CHUNK_BYTES) }
    private val ringLen = IntArray(RING_SIZE)
    private val ringHeadSeq = AtomicLong(0L)

    // ---- Feeder thread -----------------------------------------------------
    private var feederThread: Thread? = null
    private val feederLock = Any()
    private var pendingAttach: ParcelFileDescriptor? = null
    @Volatile private var detachRequested: Boolean = false

    /**
     * Last ring sequence handed to a pipe (written, or given up on). Carried
     * across attaches; `-1L` means nothing delivered yet this call, in which
     * case the first attach starts at live audio.
     */
    @Volatile private var lastDeliveredSeq: Long = -1L

    // ---- Per-attach signal accounting (reset on every attach) -------------
    @Volatile private var voicedMillisFedThisAttach: Long = 0L
    @Volatile private var acceptedBytesThisAttach: Long = 0L
    @Volatile private var lastAcceptedGrowthAtMillis: Long = 0L
    @Volatile private var pipeStallCounter: Int = 0

    // Each counter is incremented by a single thread: ringOverwriteLossCount by the feeder and
    // fileDropCount by capture.
    @Volatile private var ringOverwriteLossCount: Int = 0
    @Volatile private var fileDropCount: Int = 0

    @Volatile private var maxDurationHit: Boolean = false

    /**
     * Creates a fresh pipe for a recogniser session: returns its read end and
     * queues the non-blocking write end for the feeder to attach. A write end
     * queued earlier and never attached is closed. Returns null if capture is
     * not running or the pipe could not be created.
     */
    fun rotatePipeForNewSession(): ParcelFileDescriptor? {
        // Without a running capture there is no feeder to attach the write end.
        if (!running) return null
        return try {
            val pipe = ParcelFileDescriptor.createPipe()
            val readEnd = pipe[0]
            val writeEnd = pipe[1]
            // Non-blocking write end, so the feeder can bound how long it
            // waits on a full pipe.
            Os.fcntlInt(
                writeEnd.fileDescriptor,
                OsConstants.F_SETFL,
                OsConstants.O_NONBLOCK,
            )

            // At most one write end waits to be attached; a newer rotate replaces and closes the
            // older one.
            synchronized(feederLock) {
                pendingAttach?.runCatching { close() }  // a stale attach never got consumed
                pendingAttach = writeEnd
            }
            readEnd
        } catch (t: Throwable) {
            Log.w(TAG, "[Capture] failed to create pipe for recogniser session", t)
            null
        }
    }

    /**
     * Stops feeding the current pipe while file recording keeps running.
     * The feeder closes the pipe on its next iteration.
     */
    fun detachCurrentPipe() {
        // The flag is set under feederLock, matching the feeder, which clears it under the same
        // lock.
        synchronized(feederLock) { detachRequested = true }
    }

    fun voicedMillisFedThisSession(): Long = voicedMillisFedThisAttach

    fun hadPipeStallThisSession(): Boolean = pipeStallCounter > 0

    fun start(): Boolean {
        val dir = CallRecorder.recordingsDir(context)
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "[Capture] could not create recordings dir ${dir.absolutePath}")
            return false
        }
        CallRecorder.enforceStorageCap(context)
        // The sweep runs before this call's file is created, so it only patches older recordings.
        runRepairSweepOnce(context)

        val minBuffer = try {
            AudioRecord.getMinBufferSize(
                SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
        } catch (t: Throwable) {
            Log.w(TAG, "[Capture] getMinBufferSize threw", t)
            AudioRecord.ERROR
        }
        if (minBuffer == AudioRecord.ERROR || minBuffer == AudioRecord.ERROR_BAD_VALUE ||
            minBuffer <= 0) {
            Log.w(TAG, "[Capture] this device cannot capture 16kHz mono PCM16 (getMinBufferSize=$minBuffer)")
            return false
        }

        // 32_000 bytes is one second of 16 kHz mono PCM16 (16_000 samples × 2 bytes).
        val bufferSizeBytes = (minBuffer * 4).coerceAtLeast(32_000)  // at least ~1 s of audio
        // VOICE_RECOGNITION first; MIC only if it fails to initialize.
        var record = createAudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, bufferSizeBytes)
        var usedMicFallback = false
        if (record == null) {
            Log.w(TAG, "[Capture] VOICE_RECOGNITION source failed to init — retrying once with MIC")
            record = createAudioRecord(MediaRecorder.AudioSource.MIC, bufferSizeBytes)
            usedMicFallback = true
        }
        if (record == null) {
            Log.w(TAG, "[Capture] both VOICE_RECOGNITION and MIC sources failed to init — capture unavailable this session")
            return false
        }
        val bound = record

        // The .wav suffix is what the repair sweep matches; the name comes from the current time
        // in milliseconds.
        val file = File(dir, "call-${System.currentTimeMillis()}.wav")
        val raf = try {
            RandomAccessFile(file, "rw").also { writeWavPlaceholderHeader(it) }
        } catch (t: Throwable) {
            Log.w(TAG, "[Capture] could not open output file ${file.absolutePath}", t)
            bound.runCatching { release() }
            return false
        }

        try {
            bound.startRecording()
        } catch (t: Throwable) {
            Log.w(TAG, "[Capture] AudioRecord.startRecording() threw", t)
            bound.runCatching { release() }
            raf.runCatching { close() }
            file.runCatching { delete() }
            return false
        }

        // A record can start without throwing yet fail to enter RECORDING; that case is treated as
        // a failed start, and the file is removed.
        if (bound.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            Log.w(TAG, "[Capture] AudioRecord did not enter RECORDING state (mic busy/contended?)")
            bound.runCatching { release() }
            raf.runCatching { close() }
            file.runCatching { delete() }
            return false
        }

        audioRecord = bound
        usingMicFallbackSource = usedMicFallback
        outputFile = file
        this.raf = raf
        pcmBytesWritten = 0L
        maxDurationHit = false
        ringHeadSeq.set(0L)
        ringOverwriteLossCount = 0
        lastDeliveredSeq = -1L
        fileDropCount = 0
        startMillis = System.currentTimeMillis()
        // All call state is reset before running becomes true and before the threads start, so
        // they never see a previous call's values.
        running = true

        captureThread = thread(
            isDaemon = true,
            name = "SharedAudioCapture-capture",
            block = { captureLoop() },
        )
        fileWriterThread = thread(
            isDaemon = true,
            name = "SharedAudioCapture-filewriter",
            block = { fileWriterLoop() },
        )
        feederThread = thread(
            isDaemon = true,
            name = "SharedAudioCapture-feeder",
            block = { feederLoop() },
        )

        Log.i(TAG, "[Capture] capture started -> ${file.name} (16kHz mono PCM16, source=${if (usedMicFallback) "MIC" else "VOICE_RECOGNITION"})")
        return true
    }

    private var captureThread: Thread? = null

    private fun createAudioRecord(source: Int, bufferSizeBytes: Int): AudioRecord? {
        val record = try {
            AudioRecord(
                source,
                SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeBytes,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "[Capture] AudioRecord construction failed (source=$source)", t)
            return null
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            Log.w(TAG, "[Capture] AudioRecord failed to initialize (source=$source, state=${record.state})")
            record.runCatching { release() }
            return null
        }
        return record
    }

    private fun captureLoop() {
        runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO) }

        // Dead-source check: if the first SILENCE_CHECK_CHUNKS chunks (~2 s)
        // are all digital zeros, swap once to MIC and check again; a second
        // silent source is reported as a fatal capture failure.
        var onMicSource = usingMicFallbackSource
        var allSilentSoFar = true
        var checkedChunks = 0

        readLoop@ while (running) {
            val bound = audioRecord
                ?: break
            // Only this thread advances ringHeadSeq, so reading it here and setting gotSeq + 1
            // later cannot race with another writer.
            val gotSeq = ringHeadSeq.get()
            val idx = (gotSeq % RING_SIZE).toInt()
            val buf = ringData[idx]  // overwrite-in-place, no allocation per chunk
            // read blocks until audio arrives. A zero return just repeats the loop; a negative one
            // is an error.
            val read = bound.read(buf, 0, CHUNK_BYTES)
            if (read > 0) {
                ringLen[idx] = read
                // ringLen is written before the head moves, so a feeder that sees the new head
                // also sees the new length.
                ringHeadSeq.set(gotSeq + 1L)  // publish after the data write
                // Silence is checked only over the first SILENCE_CHECK_CHUNKS chunks after start
                // or after a swap. All-zero audio later in the call is kept as-is.
                if (checkedChunks < SILENCE_CHECK_CHUNKS) {
                    if (allSilentSoFar && !isAllZero(buf, read)) {
                        allSilentSoFar = false
                    }
                    checkedChunks++
                    if (checkedChunks == SILENCE_CHECK_CHUNKS && allSilentSoFar) {
                        if (onMicSource) {
                            Log.w(TAG, "[Capture] MIC retry ALSO silent for 2s at call start — capture unsupported, falling back")
                            running = false
                            fireFatalCaptureFailure()
                            break
                        }
                        Log.w(TAG, "[Capture] VOICE_RECOGNITION silent for 2s at call start — retrying once with MIC")
                        val swapped = swapToMicSourceInPlace()
                        if (swapped) {
                            onMicSource = true
                            allSilentSoFar = true
                            checkedChunks = 0  // re-arm detection for the fresh source
                            // After a successful swap this last silent chunk stays in the ring but
                            // is not queued for the file.
                            continue@readLoop
                        }
                        Log.w(TAG, "[Capture] MIC retry failed to start — capture unsupported, falling back")
                        running = false
                        fireFatalCaptureFailure()
                        break
                    }
                }
                offerToFileQueue(buf, read)
                val nowMillis = System.currentTimeMillis()
                // The 10-minute limit is measured in wall-clock time from start, not from audio
                // read.
                if (nowMillis - startMillis >= 600_000L) {  // 10-minute safety cap
                    Log.i(TAG, "[Capture] max duration (600000ms) reached — auto-stopping")
                    maxDurationHit = true
                    running = false
                    break
                }
            } else if (read < 0) {
                Log.w(TAG, "[Capture] AudioRecord.read returned error code $read — stopping capture")
                running = false
                break
            }
        }
        Log.i(TAG, "[Capture] capture loop ended (ringOverwriteLoss=$ringOverwriteLossCount fileDrops=$fileDropCount)")
    }

    /** True if every one of [len] bytes in [buf] is 0x00 — a dead source's
     *  signature, distinct from very quiet but live audio. */
    private fun isAllZero(buf: ByteArray, len: Int): Boolean {
        for (i in 0 until len) {
            if (buf[i] != 0.toByte()) return false
        }
        return true
    }

    /**
     * Replaces the current [AudioRecord] with a MIC-source one without
     * restarting the capture thread: [captureLoop] re-reads [audioRecord] on
     * every iteration, so the next read uses the new source.
     */
    private fun swapToMicSourceInPlace(): Boolean {
        val oldRecord = audioRecord
        // The old record is stopped and released before the MIC record is created.
        oldRecord?.runCatching { stop() }
        oldRecord?.runCatching { release() }
        val minBuffer = runCatching {
            AudioRecord.getMinBufferSize(SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        }.getOrDefault(AudioRecord.ERROR)
        if (minBuffer == AudioRecord.ERROR || minBuffer == AudioRecord.ERROR_BAD_VALUE || minBuffer <= 0) return false
        val bufferSizeBytes = (minBuffer * 4).coerceAtLeast(32_000)
        val newRecord = createAudioRecord(MediaRecorder.AudioSource.MIC, bufferSizeBytes) ?: return false
        return try {
            newRecord.startRecording()
            if (newRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                newRecord.runCatching { release() }
                false
            } else {
                audioRecord = newRecord
                usingMicFallbackSource = true
                true
            }
        } catch (t: Throwable) {
            Log.w(TAG, "[Capture] MIC retry startRecording() threw", t)
            newRecord.runCatching { release() }
            false
        }
    }

    private fun offerToFileQueue(buf: ByteArray, len: Int) {
        // The pool holds FILE_QUEUE_CAPACITY + FILE_POOL_HEADROOM = 108 buffers. A chunk is
        // dropped when all of them are queued or held by the writer.
        val target = filePool.poll() ?: run {
            fileDropCount++
            return  // capture must never block on the file writer
        }
        // The chunk is copied because the ring slot is overwritten RING_SIZE chunks later, while
        // the writer may still be behind.
        System.arraycopy(buf, 0, target, 0, len)
        // A rejected buffer goes back to the pool, so drops never shrink it.
        if (!fileQueue.offer(FileChunk(target, len))) {
            fileDropCount++
            filePool.offer(target)
        }
    }

    /**
     * The sole WAV writer. Takes queued chunks while capture runs, patches the
     * header at most every [HEADER_PATCH_INTERVAL_MS], and drains whatever is
     * still queued once capture has stopped.
     */
    private fun fileWriterLoop() {
        val out = raf ?: return
        var lastHeaderPatchMs = System.currentTimeMillis()
        try {
            while (running) {
                val chunk = try {
                    fileQueue.take()
                } catch (ie: InterruptedException) {
                    null  // [stop] interrupts this thread; the loop re-checks [running]
                }
                if (chunk == null) continue
                writeChunkToFile(out, chunk)
                val nowMs = System.currentTimeMillis()
                // The header is kept roughly current so a killed process leaves at most about 10 s
                // of audio beyond the recorded sizes; the startup sweep can also repair it from
                // the file length.
                if (nowMs - lastHeaderPatchMs >= HEADER_PATCH_INTERVAL_MS) {
                    runCatching { patchWavHeader(out, pcmBytesWritten) }
                    lastHeaderPatchMs = nowMs
                }
            }
            // Drain anything still queued before the file gets closed.
            while (true) {
                val chunk = fileQueue.poll() ?: break
                writeChunkToFile(out, chunk)
            }
        } finally {
            Log.i(TAG, "[Capture] file writer loop ended (bytesWritten=$pcmBytesWritten)")
        }
    }

    private fun writeChunkToFile(out: RandomAccessFile, chunk: FileChunk) {
        try {
            out.write(chunk.buffer, 0, chunk.length)
            pcmBytesWritten += chunk.length
        } catch (t: Throwable) {
            Log.w(TAG, "[Capture] failed writing PCM to file", t)
        } finally {
            // Every buffer taken from the pool returns to it exactly once, here or in
            // offerToFileQueue.
            filePool.offer(chunk.buffer)  // always recycle, even on a failed write
        }
    }

    private enum class FeedResult { OK, DROPPED, DEAD }
    private enum class FeederState { DETACHED, PREPENDING, LIVE }

    /**
     * Feeds ring chunks into the attached pipe. On a new attach the cursor
     * starts right after [lastDeliveredSeq] (bounded to what the ring still
     * holds, or at live audio if nothing was delivered yet); PREPENDING feeds
     * until it catches up with the ring head and then switches to LIVE. A
     * detach request or a dead pipe drops the pipe and the feeder idles until
     * the next attach. The loop ends when capture stops.
     */
    private fun feederLoop() {
        var state = FeederState.DETACHED
        var attached: ParcelFileDescriptor? = null
        var startSeq = 0L
        var liveCursor = 0L
        try {
            while (running) {
                // Detach is handled before the pending pipe is picked up. A pipe queued by
                // rotatePipeForNewSession in the same interval is still attached; the detach
                // closes only the previously attached pipe.
                if (detachRequested) {
                    synchronized(feederLock) { detachRequested = false }
                    attached?.runCatching { close() }
                    attached = null
                    state = FeederState.DETACHED
                }
                // Pick up a pipe queued by [rotatePipeForNewSession].
                var newAttach: ParcelFileDescriptor? = null
                synchronized(feederLock) {
                    newAttach = pendingAttach
                    pendingAttach = null
                }
                if (newAttach != null) {
                    attached?.runCatching { close() }
                    attached = newAttach
                    // Per-attach counters restart at zero, so voicedMillisFedThisSession and
                    // hadPipeStallThisSession describe only the current pipe.
                    acceptedBytesThisAttach = 0L
                    lastAcceptedGrowthAtMillis = System.currentTimeMillis()
                    pipeStallCounter = 0
                    voicedMillisFedThisAttach = 0L
                    // Resume after the last delivered chunk; the ring caps how
                    // far back that can go.
                    val headSeq = ringHeadSeq.get()
                    // Example: head 120 and lastDeliveredSeq 40 give startSeq 41 and cap 70. The
                    // ring holds only 70..119, so 29 chunks are skipped and replay starts at 70.
                    if (lastDeliveredSeq >= 0L) {
                        startSeq = lastDeliveredSeq + 1L
                        val cap = headSeq - RING_SIZE
                        if (cap > startSeq) {
                            Log.w(TAG, "[Capture] restart gap exceeded the 5s ring cap — dropped ${cap - startSeq} oldest chunk(s)")
                            startSeq = cap.coerceAtLeast(0L)
                        }
                    } else {
                        // The first attach of a call has no backlog and starts at the current
                        // head.
                        startSeq = headSeq
                    }
                    state = FeederState.PREPENDING
                    Log.i(TAG, "[Capture] feeder attached fresh pipe — prepending seq=$startSeq..${headSeq - 1L}, then LIVE")
                }

                when (state) {
                    FeederState.DETACHED -> Thread.sleep(FEEDER_IDLE_SLEEP_MS)  // nothing to feed
                    FeederState.PREPENDING -> {
                        // Feed the backlog until the cursor reaches the ring
                        // head, then continue live from there.
                        val headNow = ringHeadSeq.get()
                        if (startSeq >= headNow) {
                            state = FeederState.LIVE
                            liveCursor = headNow
                        } else {
                            val pipe = attached
                            if (pipe == null) {
                                state = FeederState.DETACHED
                            } else {
                                val result = feedOneChunk(pipe, startSeq)
                                when (result) {
                                    // DROPPED still advances lastDeliveredSeq, so a chunk lost to
                                    // a full pipe or a lapped slot is not replayed on the next
                                    // attach.
                                    FeedResult.OK, FeedResult.DROPPED -> {
                                        lastDeliveredSeq = startSeq
                                        startSeq++
                                    }
                                    // DEAD leaves lastDeliveredSeq unchanged, so the chunk that
                                    // failed is the first one replayed to the next pipe.
                                    FeedResult.DEAD -> {
                                        attached?.runCatching { close() }
                                        attached = null
                                        state = FeederState.DETACHED
                                    }
                                }
                            }
                        }
                    }
                    FeederState.LIVE -> {
                        // Live delivery: each newly-arrived chunk exactly once.
                        val head = ringHeadSeq.get()
                        if (liveCursor >= head) {
                            Thread.sleep(FEEDER_IDLE_SLEEP_MS)  // nothing new yet
                        } else {
                            val pipe = attached
                            if (pipe == null) {
                                state = FeederState.DETACHED
                            } else {
                                val result = feedOneChunk(pipe, liveCursor)
                                when (result) {
                                    FeedResult.OK, FeedResult.DROPPED -> {
                                        lastDeliveredSeq = liveCursor
                                        liveCursor++
                                    }
                                    FeedResult.DEAD -> {
                                        attached?.runCatching { close() }
                                        attached = null
                                        state = FeederState.DETACHED
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (ie: InterruptedException) {
            // [stop] interrupts this thread to wake it from an idle sleep —
            // normal shutdown, not an error.
        } finally {
            attached?.runCatching { close() }
            Log.i(TAG, "[Capture] feeder loop ended")
        }
    }

    /**
     * Writes ring slot [seq] to [pipe]. A slot already overwritten by capture
     * is counted in [ringOverwriteLossCount] and skipped. A full pipe is
     * retried for up to [EAGAIN_MAX_WAIT_MS] before the chunk is dropped and a
     * stall is recorded; a broken pipe or other write error reports DEAD.
     */
    private fun feedOneChunk(
        pipe: ParcelFileDescriptor,
        seq: Long,
    ): FeedResult {
        // Capture reuses slot seq % RING_SIZE for chunk seq + RING_SIZE, so once the head is more
        // than RING_SIZE past seq the slot holds newer audio. For example, with head 151 and seq
        // 100 the slot already holds chunk 150.
        val headSeq = ringHeadSeq.get()
        if (headSeq - seq > RING_SIZE) {
            // Capture lapped this slot before the feeder got here — the
            // chunk is gone.
            ringOverwriteLossCount++
            return FeedResult.DROPPED
        }
        val idx = (seq % RING_SIZE).toInt()
        val len = ringLen[idx]
        // A length of zero means the slot was never filled during this capture.
        if (len <= 0) return FeedResult.DROPPED
        val buf = ringData[idx]

        // Voicing is counted before the write, so a chunk later dropped for backpressure still
        // adds CHUNK_MILLIS.
        if (isVoiced(buf, len)) {
            voicedMillisFedThisAttach += CHUNK_MILLIS
        }

        var backpressureWaitedMs = 0L
        while (true) {
            try {
                val wrote = Os.write(pipe.fileDescriptor, buf, 0, len)
                if (wrote > 0) {
                    acceptedBytesThisAttach += wrote
                    lastAcceptedGrowthAtMillis = System.currentTimeMillis()
                }
                break  // a zero-byte return is treated as acceptance
            } catch (e: ErrnoException) {
                when (e.errno) {
                    OsConstants.EAGAIN -> {
                        // Non-blocking pipe is momentarily full: wait a bounded
                        // slice and retry, then drop the chunk.
                        if (backpressureWaitedMs >= EAGAIN_MAX_WAIT_MS) {
                            // The stall is recorded before Signal A is evaluated, and Signal A is
                            // checked only once the full wait budget has run out.
                            pipeStallCounter++
                            checkSignalA()
                            return FeedResult.DROPPED
                        }
                        try {
                            Thread.sleep(EAGAIN_SLEEP_MS)
                            backpressureWaitedMs += EAGAIN_SLEEP_MS
                        } catch (ie: InterruptedException) {
                            // Sleep clears the interrupt flag; the feeder loop then ends on its
                            // next check of running, which stop has already cleared.
                            return FeedResult.DROPPED
                        }
                        continue
                    }
                    OsConstants.EPIPE -> {
                        Log.i(TAG, "[Capture] feeder got EPIPE — this session's pipe is dead, detaching")
                        return FeedResult.DEAD
                    }
                    else -> {
                        Log.w(TAG, "[Capture] feeder Os.write failed (errno=${e.errno})", e)
                        return FeedResult.DEAD
                    }
                }
            }
        }
        return FeedResult.OK
    }

    /**
     * Cheap voice-activity estimate: mean absolute PCM16 sample magnitude
     * over the chunk, compared with a fixed threshold.
     */
    private fun isVoiced(data: ByteArray, len: Int): Boolean {
        if (len < 2) return false
        var sum = 0L
        var samples = 0
        var i = 0
        while (i + 1 < len) {
            // PCM16 is little-endian: the high byte is at i + 1. toShort restores the sign, and an
            // odd trailing byte is ignored.
            val s = (((data[i + 1].toInt() and 0xFF) shl 8) or (data[i].toInt() and 0xFF)).toShort()
            sum += kotlin.math.abs(s.toInt())
            samples++
            i += 2
        }
        if (samples == 0) return false
        // The threshold is the mean absolute sample value across the chunk. A 100 ms chunk has
        // 1600 samples, so it is voiced when their magnitudes sum to more than 480_000.
        return (sum / samples) > 300L
    }

    /**
     * Signal A: the pipe accepted at least [SIGNAL_A_PLATEAU_MIN_BYTES] this
     * attach and then stopped accepting for more than 2 s. Reports it to
     * [PfdCapabilityProbe], stops capture and fires the fatal callback.
     */
    private fun checkSignalA() {
        val nowMs = System.currentTimeMillis()
        // This is simply acceptedBytesThisAttach >= 55_000, which is about 1.7 s of audio at
        // 32_000 bytes per second.
        val bytesInBand = acceptedBytesThisAttach in SIGNAL_A_PLATEAU_MIN_BYTES..Long.MAX_VALUE
        val stalledLong = nowMs - lastAcceptedGrowthAtMillis > 2_000L
        if (bytesInBand && stalledLong) {
            PfdCapabilityProbe.reportSignalA(context)
            // Clearing running ends the capture, file writer (once woken) and feeder loops; the
            // file is still finalized by stop.
            running = false
            fireFatalCaptureFailure()
        }
    }

    /**
     * Stops capture, finalizes the WAV header and returns the recording, or
     * null if capture was never started or the file is empty/invalid.
     */
    fun stop(): CallRecorder.Result? {
        // stop returns null only if it was never started or was already stopped. If capture ended
        // by itself (error, silence, cap, Signal A), captureThread is still set and the file is
        // still finalized.
        if (!running && captureThread == null) return null
        running = false
        detachCurrentPipe()
        // The interrupts wake the file writer from take() and the feeder from its idle sleep; the
        // joins are bounded so stop cannot hang.
        captureThread?.runCatching { interrupt() }
        fileWriterThread?.runCatching { interrupt() }
        feederThread?.runCatching { interrupt() }
        captureThread?.runCatching { join(2_000L) }
        fileWriterThread?.runCatching { join(2_000L) }
        feederThread?.runCatching { join(1_000L) }
        captureThread = null
        fileWriterThread = null
        feederThread = null

        audioRecord?.runCatching { stop() }
        audioRecord?.runCatching { release() }
        audioRecord = null

        val file = outputFile
        val out = raf
        outputFile = null
        raf = null
        if (file != null && out != null) {
            val durationMillis = if (startMillis > 0L) System.currentTimeMillis() - startMillis else 0L
            try {
                // The header is patched on the caller's thread after the writer was joined, so
                // pcmBytesWritten reflects every chunk written.
                patchWavHeader(out, pcmBytesWritten)
                runCatching { out.fd.sync() }
                out.close()
                // Only files with at least one byte of PCM after the 44-byte header are kept.
                if (file.exists() && file.length() > WAV_HEADER_BYTES) {
                    Log.i(TAG, "[Capture] recording stopped -> ${file.name} (${durationMillis}ms, ${file.length()} bytes, ringLoss=$ringOverwriteLossCount fileDrops=$fileDropCount)")
                    // The storage cap runs again now that the new file has its final size.
                    CallRecorder.enforceStorageCap(context)
                    return CallRecorder.Result(file, durationMillis)
                }
                Log.w(TAG, "[Capture] discarding empty/invalid recording ${file.name}")
                file.runCatching { delete() }
                return null
            } catch (t: Throwable) {
                Log.w(TAG, "[Capture] failed to finalize WAV header — discarding", t)
                out.runCatching { close() }
                file.runCatching { delete() }
                return null
            }
        }
        return null
    }

    /**
     * Stops capture and deletes the in-progress recording without producing
     * a [CallRecorder.Result].
     */
    fun cancelAndDelete() {
        running = false
        detachCurrentPipe()
        captureThread?.runCatching { interrupt() }
        fileWriterThread?.runCatching { interrupt() }
        feederThread?.runCatching { interrupt() }
        captureThread?.runCatching { join(1_000L) }
        fileWriterThread?.runCatching { join(1_000L) }
        feederThread?.runCatching { join(1_000L) }
        captureThread = null
        fileWriterThread = null
        feederThread = null

        audioRecord?.runCatching { stop() }
        audioRecord?.runCatching { release() }
        audioRecord = null

        // On cancel the header is not patched, because the file is deleted next.
        raf?.runCatching { close() }
        raf = null

        val file = outputFile
        if (file != null) {
            file.runCatching { delete() }
            Log.i(TAG, "[Capture] cancelled and deleted in-progress recording ${file.name}")
        }
        outputFile = null
    }

    companion object {
        private const val TAG = "CallAnalysis"
        const val SAMPLE_RATE_HZ = 16_000
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
        private const val WAV_HEADER_BYTES = 44

        // 100 ms of 16 kHz mono PCM16 per read.
        private const val CHUNK_BYTES = 3_200
        /**
         * 3_200 bytes ÷ 32_000 bytes per second = 100 ms.
         */
        private const val CHUNK_MILLIS = 100L

        // Feeder ring depth: 50 chunks ≈ 5 s.
        private const val RING_SIZE = 50

        // File-writer queue depth, plus spare pooled buffers beyond it.
        private const val FILE_QUEUE_CAPACITY = 100
        private const val FILE_POOL_HEADROOM = 8

        private const val HEADER_PATCH_INTERVAL_MS = 10_000L

        // Chunks (~2 s) that must all be zero for a source to count as dead.
        private const val SILENCE_CHECK_CHUNKS = 20

        /**
         * The idle poll is far shorter than one 100 ms chunk, so live delivery lags capture by at
         * most about 15 ms plus the write.
         */
        private const val FEEDER_IDLE_SLEEP_MS = 15L

        // Retry slice and total budget for a full non-blocking pipe.
        private const val EAGAIN_SLEEP_MS = 20L
        private const val EAGAIN_MAX_WAIT_MS = 250L

        // Bytes a pipe must have accepted this attach before a stall counts as Signal A.
        private const val SIGNAL_A_PLATEAU_MIN_BYTES = 55_000L

        @Volatile private var repairSweepDone: Boolean = false

        /**
         * Once per process: fixes RIFF/data lengths of recordings left with
         * stale headers, e.g. by a process kill before [stop] finalized them.
         */
        fun runRepairSweepOnce(context: Context) {
            // Double-checked flag. It is set before the sweep runs, so a sweep that throws is not
            // retried in this process.
            if (repairSweepDone) return
            synchronized(this) {
                if (repairSweepDone) return
                repairSweepDone = true
                runCatching { repairSweep(context) }.onFailure { t ->
                    Log.w(TAG, "[Capture] WAV repair sweep failed", t)
                }
            }
        }

        private fun repairSweep(context: Context) {
            val dir = CallRecorder.recordingsDir(context)
            val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".wav") } ?: return
            var patched = 0
            for (f in files) {
                try {
                    if (repairOneFile(f)) patched++
                } catch (t: Throwable) {
                    Log.w(TAG, "[Capture] repair sweep failed for ${f.name}", t)
                }
            }
            if (patched > 0) {
                Log.i(TAG, "[Capture] repair sweep patched $patched WAV header(s)")
            }
        }

        private fun repairOneFile(f: File): Boolean {
            val fileLen = f.length()
            // Files shorter than a header are left untouched.
            if (fileLen < WAV_HEADER_BYTES) return false
            RandomAccessFile(f, "rw").use { raf ->
                raf.seek(4)
                val riffLen = raf.readIntLE()
                raf.seek(40)
                val dataLen = raf.readIntLE()
                // Example: a 32_044-byte file derives data 32_000 and RIFF 32_036. Sizes are
                // clamped to Int because the header fields are 32-bit.
                val derivedDataLen = (fileLen - WAV_HEADER_BYTES).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                val derivedRiffLen = derivedDataLen + 36
                val stale = riffLen != derivedRiffLen || dataLen != derivedDataLen
                if (!stale) return false
                Log.i(
                    TAG,
                    "[Capture] repairing WAV header for ${f.name} (had riff=$riffLen data=$dataLen, deriving from length=$fileLen)",
                )
                raf.seek(4)
                raf.write(intLE(derivedRiffLen))
                raf.seek(40)
                raf.write(intLE(derivedDataLen))
                return true
            }
        }

        private fun RandomAccessFile.readIntLE(): Int {
            val b0 = read()
            val b1 = read()
            val b2 = read()
            val b3 = read()
            // A short read yields 0, which never matches the derived sizes for a file of at least
            // 44 bytes, so the header is rewritten.
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) return 0
            return ((b3 and 0xFF) shl 24) or
                (b0 and 0xFF) or
                ((b1 and 0xFF) shl 8) or
                ((b2 and 0xFF) shl 16)
        }

        /**
         * Byte rate is 16_000 × 1 × 16 / 8 = 32_000 and block align is 2.
         */
        private fun writeWavPlaceholderHeader(f: RandomAccessFile) {
            val header = ByteArray(WAV_HEADER_BYTES)
            writeAscii(header, 0, "RIFF")
            writeAscii(header, 8, "WAVE")
            writeAscii(header, 12, "fmt ")
            writeIntLE(header, 16, 16)  // subchunk size
            writeShortLE(header, 20, 1)  // PCM
            writeShortLE(header, 22, CHANNELS)
            writeIntLE(header, 24, SAMPLE_RATE_HZ)
            writeIntLE(header, 28, SAMPLE_RATE_HZ * CHANNELS * BITS_PER_SAMPLE / 8)  // byte rate
            writeShortLE(header, 32, CHANNELS * BITS_PER_SAMPLE / 8)  // block align
            writeShortLE(header, 34, BITS_PER_SAMPLE)
            writeAscii(header, 36, "data")
            // RIFF and data sizes stay zero until patchWavHeader fills them in.
            f.seek(0)
            f.write(header)
        }

        /**
         * Writes the RIFF and data sizes for [pcmBytes] of audio, then moves the
         * file pointer back to where writing continues (at least past the data).
         */
        private fun patchWavHeader(f: RandomAccessFile, pcmBytes: Long) {
            // The clamp keeps clampedPcm + 36 within Int. For example, 32_000 PCM bytes give a
            // RIFF size of 32_036 and a data size of 32_000.
            val clampedPcm = pcmBytes.coerceIn(0L, Int.MAX_VALUE.toLong() - 36).toInt()
            val filePosition = f.filePointer
            // If the pointer is still inside the header (nothing written yet), writing resumes at
            // the end of the file.
            val resumeAt = if (filePosition < WAV_HEADER_BYTES) f.length() else filePosition
            f.seek(4)
            f.write(intLE(clampedPcm + 36))
            f.seek(40)
            f.write(intLE(clampedPcm))
            // The pointer never lands before header + data. For example, with 100_000 PCM bytes it
            // returns to at least offset 100_044.
            f.seek(resumeAt.coerceAtLeast((clampedPcm + WAV_HEADER_BYTES).toLong()))
        }

        private fun writeAscii(b: ByteArray, offset: Int, s: String) {
            s.toByteArray(Charsets.US_ASCII).copyInto(b, offset)
        }

        private fun writeIntLE(b: ByteArray, offset: Int, v: Int) {
            intLE(v).copyInto(b, offset)
        }

        private fun writeShortLE(b: ByteArray, offset: Int, v: Int) {
            shortLE(v).copyInto(b, offset)
        }

        private fun intLE(v: Int): ByteArray = byteArrayOf(
            (v and 0xFF).toByte(),
            ((v shr 8) and 0xFF).toByte(),
            ((v shr 16) and 0xFF).toByte(),
            ((v shr 24) and 0xFF).toByte(),
        )

        private fun shortLE(v: Int): ByteArray = byteArrayOf(
            (v and 0xFF).toByte(),
            ((v shr 8) and 0xFF).toByte(),
        )
    }
}
