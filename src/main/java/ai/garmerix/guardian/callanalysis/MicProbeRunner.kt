package ai.garmerix.guardian.callanalysis

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Microphone diagnostic. Empirically measures which [MediaRecorder.AudioSource] actually yields
 * non-silent audio on THIS device, by opening an [AudioRecord] (16 kHz PCM mono), recording ~4 s
 * per candidate source, and logging RMS / peak-abs statistics for each one plus the best source.
 *
 * Nothing here touches any other audio path; it only runs when [start] is called.
 */
object MicProbeRunner {
    private const val TAG = "CallAnalysis"

    private const val SAMPLE_RATE_HZ = 16_000
    private const val CHUNK_MILLIS = 100L
    /**
     * 16,000 Hz × 100 ms / 1000 = 1,600 samples per read; with 10 chunks per second and 4 seconds,
     * each source gets 40 reads.
     */
    private const val CHUNK_SAMPLES = (SAMPLE_RATE_HZ * CHUNK_MILLIS / 1000).toInt()
    private const val CHUNKS_PER_SECOND = (1000L / CHUNK_MILLIS).toInt()
    private const val DURATION_SECONDS_PER_SOURCE = 4
    private const val TOTAL_CHUNKS_PER_SOURCE = CHUNKS_PER_SECOND * DURATION_SECONDS_PER_SOURCE

    // Deliberately-low floor a real-but-quiet source can still beat; pure digital silence / a
    // hard-gated (muted, zeroed) source sits at/near zero, far below this.
    private const val SILENCE_FLOOR_RMS = 50.0

    private val SOURCES: List<Pair<String, Int>> = listOf(
        "MIC" to MediaRecorder.AudioSource.MIC,
        "VOICE_RECOGNITION" to MediaRecorder.AudioSource.VOICE_RECOGNITION,
        "VOICE_COMMUNICATION" to MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        "VOICE_CALL" to MediaRecorder.AudioSource.VOICE_CALL,
        "VOICE_DOWNLINK" to MediaRecorder.AudioSource.VOICE_DOWNLINK,
        "VOICE_UPLINK" to MediaRecorder.AudioSource.VOICE_UPLINK,
    )

    // Set before the probe thread starts and cleared when it finishes, so overlapping triggers
    // are ignored.
    @Volatile
    private var running = false

    /**
     * Fires a probe on a background daemon thread unless a probe is already running or a live
     * analysis session (real or test mode) currently holds the mic.
     */
    fun start(context: Context) {
        if (running) {
            Log.w(TAG, "[MicProbe] a probe is already running — ignoring duplicate trigger")
            return
        }
        // The thread keeps only the application context, so a caller's shorter-lived context is
        // not held for the probe's duration.
        val applicationContext = context.applicationContext
        val realActive = CallAnalysisRepository.activeRecognizerMode.value != null
        val testActive = TestModeSession.state.value.isRunning
        if (realActive || testActive) {
            Log.w(
                TAG,
                "[MicProbe] a live analysis session is currently active (real=$realActive test=$testActive) " +
                    "— aborting probe rather than fighting for the mic",
            )
            return
        }
        running = true
        // AudioRecord.read blocks, so the probe runs on its own thread.
        thread(name = "MicProbe", isDaemon = true) {
            try {
                runProbe(applicationContext)
            } catch (t: Throwable) {
                Log.w(TAG, "[MicProbe] probe thread crashed", t)
            } finally {
                // Cleared even after a crash, so a failed probe never blocks later triggers.
                running = false
            }
        }
    }

    private fun runProbe(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Falls back to MODE_NORMAL if the service is missing or reading the mode throws; the mode
        // is only logged and never changes which source is chosen.
        val audioMode = runCatching {
            audioManager?.mode ?: AudioManager.MODE_NORMAL
        }.getOrDefault(AudioManager.MODE_NORMAL)
        val modeName = audioModeName(audioMode)
        Log.i(TAG, "[MicProbe] starting multi-source probe — audio mode at start = $modeName ($audioMode)")

        val results = LinkedHashMap<String, SourceOutcome>()
        // Sources are probed one after another, and each record is stopped and released before the
        // next is opened, so they never compete for the mic; six sources take about 24 s in total.
        for ((name, audioSource) in SOURCES) {
            results[name] = probeOneSource(name, audioSource)
        }

        Log.i(
            TAG,
            "[MicProbe] SUMMARY audioMode=$modeName | " + SOURCES.joinToString(" ") { (name, _) ->
                when (val outcome = results[name]) {
                    is SourceOutcome.Captured -> "$name=" + "%.1f".format(outcome.result.meanRms)
                    is SourceOutcome.InitFailed -> "$name=INIT_FAIL"
                    null -> "$name=INIT_FAIL"
                }
            },
        )

        val bestSource = results.entries
            .mapNotNull { (name, outcome) -> (outcome as? SourceOutcome.Captured)?.let { name to it.result.meanRms } }
            .maxByOrNull { (_, rms) -> rms }
        // Strictly above the floor: a source that initialised but stayed at or below 50 RMS still
        // falls through to the silent warning.
        if (bestSource != null && bestSource.second > SILENCE_FLOOR_RMS) {
            Log.i(TAG, "[MicProbe] BEST source=${bestSource.first} rms=${"%.1f".format(bestSource.second)}")
        } else {
            Log.w(TAG, "[MicProbe] ALL SOURCES SILENT/UNAVAILABLE")
        }
    }

    private fun probeOneSource(sourceName: String, audioSource: Int): SourceOutcome {
        val (record, initFailureReason) = createAudioRecord(audioSource, sourceName)
        if (record == null) {
            val reason = initFailureReason ?: "unknown failure"
            Log.w(TAG, "[MicProbe] source=$sourceName INIT_FAILED ($reason)")
            return SourceOutcome.InitFailed(reason)
        }
        Log.i(TAG, "[MicProbe] source=$sourceName capturing ${DURATION_SECONDS_PER_SOURCE}s")
        val result = try {
            captureAndAnalyze(record, sourceName)
        } finally {
            // Never leave a live mic lock behind, even if the capture throws.
            runCatching { record.stop() }
            runCatching { record.release() }
        }
        Log.i(
            TAG,
            "[MicProbe] source=$sourceName rms=${"%.1f".format(result.meanRms)} " +
                "peak=${result.peak} nonSilentChunks=${result.nonSilentChunks}/${result.totalChunks}",
        )
        return SourceOutcome.Captured(result)
    }

    /**
     * Opens, starts, and confirms an [AudioRecord] reached [AudioRecord.RECORDSTATE_RECORDING]
     * -- STATE_INITIALIZED alone does not prove the mic was actually taken. Returns
     * (AudioRecord, null) on success (caller owns release), or (null, reason) on failure.
     */
    private fun createAudioRecord(audioSource: Int, @Suppress("UNUSED_PARAMETER") sourceName: String): Pair<AudioRecord?, String?> {
        val minBuffer = runCatching {
            AudioRecord.getMinBufferSize(
                SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
        }.getOrElse { return null to "getMinBufferSize threw ${it.javaClass.simpleName}: ${it.message}" }

        // getMinBufferSize reports failure through negative error codes rather than by throwing,
        // so every non-positive value is rejected.
        if (minBuffer == AudioRecord.ERROR_BAD_VALUE || minBuffer == AudioRecord.ERROR || minBuffer <= 0) {
            return null to "getMinBufferSize=$minBuffer (device reports it cannot capture 16kHz mono PCM16 on this source)"
        }
        // Use 4x the recommended minimum, floored at 32000 bytes, so back-to-back reads never stall.
        val bufferSizeInBytes = (minBuffer * 4).coerceAtLeast(CHUNK_SAMPLES * 4 * 5)

        val audioRecord = runCatching {
            AudioRecord(
                audioSource,
                SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeInBytes,
            )
        }.getOrElse { return null to "${it.javaClass.simpleName}: ${it.message}" }

        // A record that failed to initialise must still be released before returning, or it leaks
        // its native resources.
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            val state = audioRecord.state
            runCatching { audioRecord.release() }
            return null to "state=$state (never reached STATE_INITIALIZED)"
        }

        // On success the record is returned already recording; probeOneSource's finally is what
        // stops and releases it.
        return try {
            audioRecord.startRecording()
            if (audioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                runCatching { audioRecord.release() }
                null to "did not enter RECORDING state after startRecording() (mic busy/contended?)"
            } else {
                audioRecord to null
            }
        } catch (t: Throwable) {
            runCatching { audioRecord.release() }
            null to "startRecording() threw ${t.javaClass.simpleName}: ${t.message}"
        }
    }

    private fun captureAndAnalyze(audioRecord: AudioRecord, sourceName: String): CaptureResult {
        val buffer = ShortArray(CHUNK_SAMPLES)
        var peak = 0
        var nonSilentChunks = 0
        var rmsSum = 0.0
        for (chunk in 0 until TOTAL_CHUNKS_PER_SOURCE) {
            val read = try {
                audioRecord.read(buffer, 0, CHUNK_SAMPLES)
            } catch (t: Throwable) {
                Log.w(TAG, "[MicProbe] source=$sourceName AudioRecord.read threw mid-capture", t)
                // A throwing read is treated as an empty chunk so the remaining chunks are still
                // captured and the source still gets a result.
                0
            }
            var chunkPeak = 0
            var chunkSquareSum = 0.0
            // A negative read() error code makes this loop empty, and the chunk then scores an RMS
            // of 0.
            for (i in 0 until read) {
                // Widening to Int before abs() matters because abs(-32768) overflows as a Short;
                // as an Int it is 32768.
                val s = buffer[i].toInt()
                val absSample = abs(s)
                if (absSample > chunkPeak) chunkPeak = absSample
                chunkSquareSum += (s.toDouble() * s.toDouble())
            }
            val chunkRms = if (read > 0) sqrt(chunkSquareSum / read) else 0.0
            rmsSum += chunkRms
            if (chunkPeak > peak) peak = chunkPeak
            // Uses the same floor as the best-source check, so the per-chunk count and the final
            // verdict agree on what counts as silence.
            if (chunkRms > SILENCE_FLOOR_RMS) nonSilentChunks++
            // read() itself blocks until a chunk of audio has arrived -- no explicit sleep needed.
        }
        // Divides by the fixed 40 chunks rather than by successful reads, so a chunk that failed
        // or returned no samples counts as zero and pulls the mean down instead of being skipped.
        return CaptureResult(
            meanRms = rmsSum / TOTAL_CHUNKS_PER_SOURCE,
            peak = peak,
            nonSilentChunks = nonSilentChunks,
            totalChunks = TOTAL_CHUNKS_PER_SOURCE,
        )
    }

    private fun audioModeName(mode: Int): String = when (mode) {
        AudioManager.MODE_NORMAL -> "NORMAL"
        AudioManager.MODE_RINGTONE -> "RINGTONE"
        AudioManager.MODE_IN_CALL -> "IN_CALL"
        AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
        else -> "UNKNOWN($mode)"
    }

    private data class CaptureResult(
        val meanRms: Double,
        val peak: Int,
        val nonSilentChunks: Int,
        val totalChunks: Int,
    )

    private sealed class SourceOutcome {
        data class Captured(val result: CaptureResult) : SourceOutcome()
        data class InitFailed(val reason: String) : SourceOutcome()
    }
}
