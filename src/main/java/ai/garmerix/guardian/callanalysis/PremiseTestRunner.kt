package ai.garmerix.guardian.callanalysis

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Premise check: a self-contained diagnostic that switches the audio layer to
 * [AudioManager.MODE_IN_COMMUNICATION], opens its own [AudioRecord] ([SAMPLE_RATE_HZ]Hz mono PCM16,
 * `VOICE_COMMUNICATION` with one retry on `MIC`), captures for [DURATION_SECONDS] seconds and logs
 * per-second RMS and peak, followed by a verdict on whether the own-session capture is silent.
 *
 * Routing uses [AudioManager.setCommunicationDevice] pointed at
 * [AudioDeviceInfo.TYPE_BUILTIN_SPEAKER] on API 31+, falling back to the deprecated
 * [AudioManager.setSpeakerphoneOn] when that is unavailable or fails. The previous mode and routing
 * are always restored afterwards, even if capture throws.
 */
object PremiseTestRunner {

    private const val TAG = "CallAnalysis"

    private const val SAMPLE_RATE_HZ = 16000
    private const val DURATION_SECONDS = 6
    private const val CHUNK_MILLIS = 100L
    /**
     * CHUNK_MILLIS must divide 1000 evenly. Otherwise this integer division truncates and a
     * "second" no longer covers 1000 ms of audio.
     */
    private const val CHUNKS_PER_SECOND = 1000 / CHUNK_MILLIS.toInt() // 10
    /**
     * 16000 samples/s × 100 ms / 1000 = 1600 samples, which is 3200 bytes of PCM16 per chunk.
     */
    private const val CHUNK_SAMPLES = (SAMPLE_RATE_HZ * CHUNK_MILLIS / 1000).toInt() // 1600
    private const val TOTAL_CHUNKS = DURATION_SECONDS * CHUNKS_PER_SECOND // 60

    /**
     * Silence floor: a mean whole-window RMS above this is audio, at or below it is silence.
     */
    private const val SILENCE_FLOOR_RMS = 15.0

    /** True while a premise test is running. */
    @Volatile
    internal var running = false

    /**
     * Starts a background capture-and-log pass without blocking the caller thread. A second call
     * while a test is still running is ignored.
     *
     * Refuses to start and logs if a normal analysis session is active
     * ([CallAnalysisRepository.activeRecognizerMode] non-null) or a test-mode session is running
     * ([TestModeSession.state]`.isRunning`), since either holds the mic and a concurrent capture
     * would fight it.
     */
    fun start(context: Context) {
        // Concurrent triggers are not ruled out, because the flag is checked here but set only
        // further down.
        if (running) {
            Log.w(TAG, "[Premise] a premise test is already running — ignoring duplicate trigger")
            return
        }
        // The background thread keeps this context for the whole capture, so it holds the
        // application context rather than the caller's.
        val appContext = context.applicationContext
        val liveMode = CallAnalysisRepository.activeRecognizerMode.value
        val testModeRunning = TestModeSession.state.value.isRunning
        if (liveMode != null || testModeRunning) {
            // Cleanest safe abort: never touch mic/mode while a session owns it.
            Log.w(
                TAG,
                "[Premise] a live analysis session is currently active " +
                    "(real=${liveMode != null} test=$testModeRunning) — aborting premise test " +
                    "rather than fighting for the mic",
            )
            return
        }
        // Set before the thread starts, so a second call made straight after this one is already
        // ignored.
        running = true
        thread(isDaemon = true, name = "PremiseTest") {
            try {
                runPremiseTest(appContext)
            } catch (t: Throwable) {
                Log.w(TAG, "[Premise] premise test thread crashed", t)
            } finally {
                // Cleared even after a crash, so a failed run never blocks later triggers.
                running = false
            }
        }
    }

    /**
     * The actual one-shot capture-and-log pass: saves the current mode and speakerphone state,
     * applies [applyCommunicationMode], opens one [AudioRecord] via [openRecordWithRetry], logs the
     * mode after capture start, runs [captureAndLog], and restores the audio state in a `finally`
     * block around the whole step.
     */
    internal fun runPremiseTest(context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (am == null) {
            Log.w(TAG, "[Premise] AudioManager unavailable — aborting")
            return
        }

        // Save the current audio state so it can be restored exactly afterwards.
        val savedMode = runCatching { am.mode }.getOrDefault(AudioManager.MODE_NORMAL)
        // If reading the speakerphone state throws, restore treats it as off.
        val savedSpeakerphoneOn = runCatching { am.isSpeakerphoneOn }.getOrDefault(false)
        // Decides which routing lever the restore step reverts.
        var usedSetCommunicationDevice = false

        try {
            // The result stays false if the API 31+ path was not taken, and restore then uses the
            // speakerphone lever.
            usedSetCommunicationDevice = applyCommunicationMode(am)

            val (record, sourceUsed, failReason) = openRecordWithRetry()
            if (record == null) {
                Log.w(TAG, "[Premise] could not open AudioRecord on VOICE_COMMUNICATION or MIC ($failReason) — aborting")
                return // finally below restores mode + routing
            }
            // -1 marks a failed read and is logged as UNKNOWN(-1).
            val modeAfterStart = runCatching { am.mode }.getOrDefault(-1)
            Log.i(
                TAG,
                "[Premise] AudioManager.getMode() after capture start = ${audioModeName(modeAfterStart)} ($modeAfterStart)",
            )

            // The inner finally frees the mic before the outer finally reverts mode and routing.
            try {
                captureAndLog(record, sourceUsed)
            } finally {
                runCatching { record.stop() }
                runCatching { record.release() }
            }
        } finally {
            // Restore the audio layer even when capture throws.
            restoreAudioState(am, savedMode, savedSpeakerphoneOn, usedSetCommunicationDevice)
        }
    }

    /**
     * Applies [AudioManager.MODE_IN_COMMUNICATION] and routes communication to
     * [AudioDeviceInfo.TYPE_BUILTIN_SPEAKER] on API 31+, falling back to the deprecated
     * [AudioManager.setSpeakerphoneOn] otherwise. Returns `true` iff
     * [AudioManager.setCommunicationDevice] was actually used (the caller needs this to pick the
     * right restore lever).
     */
    private fun applyCommunicationMode(am: AudioManager): Boolean {
        // A failure here is only logged; routing and capture still go ahead in whatever mode the
        // device is in.
        runCatching { am.mode = AudioManager.MODE_IN_COMMUNICATION }
            .onFailure { Log.w(TAG, "[Premise] setting mode=IN_COMMUNICATION threw", it) }

        var usedSetCommunicationDevice = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A throw and "no built-in speaker available" both mean: fall back to setSpeakerphoneOn.
            usedSetCommunicationDevice = runCatching {
                val speaker = am.getAvailableCommunicationDevices()
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                // The short-circuit skips the call when no built-in speaker is offered. A false
                // return from setCommunicationDevice also leads to the speakerphone fallback.
                speaker != null && am.setCommunicationDevice(speaker)
            }
                .onFailure { Log.w(TAG, "[Premise] setCommunicationDevice(speaker) threw — falling back", it) }
                .getOrNull() ?: false
        }
        if (usedSetCommunicationDevice) {
            Log.i(TAG, "[Premise] applied mode=IN_COMMUNICATION via setCommunicationDevice(BUILTIN_SPEAKER)")
        } else {
            // Reached on API 31+ too, whenever no speaker device was found or selecting it failed.
            @Suppress("DEPRECATION")
            val setSpeakerphoneOk = runCatching { am.isSpeakerphoneOn = true }
                .onFailure { Log.w(TAG, "[Premise] setSpeakerphoneOn(true) threw", it) }
                .isSuccess
            Log.i(TAG, "[Premise] applied mode=IN_COMMUNICATION via isSpeakerphoneOn=true (succeeded=$setSpeakerphoneOk)")
        }
        return usedSetCommunicationDevice
    }

    /**
     * The finally-block counterpart to [applyCommunicationMode] — reverts both the routing lever
     * used (`clearCommunicationDevice()` if [usedSetCommunicationDevice], else `setSpeakerphoneOn(
     * savedSpeakerphoneOn)`) and the mode itself.
     */
    private fun restoreAudioState(
        am: AudioManager,
        savedMode: Int,
        savedSpeakerphoneOn: Boolean,
        usedSetCommunicationDevice: Boolean,
    ) {
        // The flag can only be true on API 31+. The version check also guards the API 31 call to
        // clearCommunicationDevice.
        if (usedSetCommunicationDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { am.clearCommunicationDevice() }
                .onFailure { Log.w(TAG, "[Premise] clearCommunicationDevice() threw", it) }
        } else {
            @Suppress("DEPRECATION")
            runCatching { am.isSpeakerphoneOn = savedSpeakerphoneOn }
                .onFailure { Log.w(TAG, "[Premise] restoring isSpeakerphoneOn threw", it) }
        }
        // Mode is restored after routing, which reverses the order in which applyCommunicationMode
        // set them.
        runCatching { am.mode = savedMode }
            .onFailure { Log.w(TAG, "[Premise] restoring mode=${audioModeName(savedMode)} threw", it) }
        Log.i(
            TAG,
            "[Premise] restored audio state: mode=${audioModeName(savedMode)} speakerphoneOn=$savedSpeakerphoneOn",
        )
    }

    /**
     * A started [AudioRecord] plus which source won, or `null`, `"NONE"` and the combined failure
     * reasons of both sources.
     */
    private fun openRecordWithRetry(): Triple<AudioRecord?, String?, String?> {
        val (vcRecord, vcFail) = createAudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
        if (vcRecord != null) {
            return Triple(vcRecord, "VOICE_COMMUNICATION", null)
        }
        Log.w(TAG, "[Premise] source=VOICE_COMMUNICATION INIT_FAILED ($vcFail) — retrying once with MIC")

        val (micRecord, micFail) = createAudioRecord(MediaRecorder.AudioSource.MIC)
        if (micRecord != null) {
            return Triple(micRecord, "MIC", null)
        }
        Log.w(TAG, "[Premise] source=MIC INIT_FAILED ($micFail)")
        // Only in this failure case is sourceUsed "NONE" rather than the winning source.
        return Triple(null, "NONE", "VOICE_COMMUNICATION: $vcFail | MIC: $micFail")
    }

    /**
     * Constructs and starts an [AudioRecord] on [source], trusting it only once it has reached
     * `STATE_INITIALIZED` and, after `startRecording()`, `RECORDSTATE_RECORDING`. Any failure is
     * returned as `null` plus a reason instead of being thrown, so the caller can retry cleanly.
     */
    private fun createAudioRecord(source: Int): Pair<AudioRecord?, String?> {
        val minBufferSize = try {
            AudioRecord.getMinBufferSize(
                SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
        } catch (t: Throwable) {
            return null to "getMinBufferSize threw ${t.javaClass.simpleName}: ${t.message}"
        }
        // Any non-positive size means the format is unsupported on this device, including values
        // other than the two named error codes.
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize <= 0) {
            return null to "getMinBufferSize=$minBufferSize (device reports it cannot capture " +
                "16kHz mono PCM16 on this source)"
        }

        // Four times the minimum, but at least one second of 16-bit mono audio.
        val bufferSizeInBytes = maxOf(minBufferSize * 4, 32000)
        val record = try {
            AudioRecord(
                source,
                SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeInBytes,
            )
        } catch (t: Throwable) {
            return null to "${t.javaClass.simpleName}: ${t.message}"
        }
        // The constructor can return without throwing and still be unusable. Releasing it frees
        // its native resources before the retry.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            val state = record.state
            runCatching { record.release() }
            return null to "state=$state (never reached STATE_INITIALIZED)"
        }
        return try {
            // startRecording() can return without actually recording, so re-check the state.
            record.startRecording()
            // The record is released without stop() here, because it never entered the recording
            // state.
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                runCatching { record.release() }
                null to "did not enter RECORDING state after startRecording() (mic busy/contended?)"
            } else {
                // From here on the caller owns the record and must stop and release it.
                record to null
            }
        } catch (t: Throwable) {
            runCatching { record.release() }
            null to "startRecording() threw ${t.javaClass.simpleName}: ${t.message}"
        }
    }

    /**
     * Reads [CHUNKS_PER_SECOND] chunks of [CHUNK_SAMPLES] samples for each of [DURATION_SECONDS]
     * seconds, with no early exit, logs each second's mean chunk RMS and peak, and emits the final
     * verdict from the mean RMS over all [TOTAL_CHUNKS] chunks against [SILENCE_FLOOR_RMS].
     */
    private fun captureAndLog(record: AudioRecord, sourceUsed: String?) {
        // The buffer is reused for every chunk, so only the first `read` samples of each pass are
        // valid.
        val buffer = ShortArray(CHUNK_SAMPLES)
        var overallSumRms = 0.0
        var overallPeakAbs = 0

        for (second in 1..DURATION_SECONDS) {
            var secondSumRms = 0.0
            var secondPeak = 0
            repeat(CHUNKS_PER_SECOND) {
                val read = try {
                    record.read(buffer, 0, CHUNK_SAMPLES)
                } catch (t: Throwable) {
                    Log.w(TAG, "[Premise] AudioRecord.read threw mid-capture", t)
                    // A throw counts as an empty chunk. So does a negative error code from read(),
                    // because the loop below then runs zero times.
                    0
                }
                var chunkMax = 0
                var chunkSumSquares = 0.0
                for (i in 0 until read) {
                    val s = buffer[i].toInt()
                    // The value is widened to Int before abs, so -32768 yields 32768 instead of
                    // overflowing.
                    val a = abs(s)
                    if (a > chunkMax) chunkMax = a
                    // Sums are kept in Double: 1600 samples of up to 32768² reach about 1.7e12,
                    // far past Int range.
                    chunkSumSquares += s.toDouble() * s.toDouble()
                }
                // Chunk RMS is sqrt(sum of squares / samples read). For example, 1600 samples of
                // ±100 give 100.0.
                secondSumRms += if (read > 0) sqrt(chunkSumSquares / read) else 0.0
                if (chunkMax > secondPeak) secondPeak = chunkMax
            }
            // The divisor is always 10, so failed chunks count as 0 and pull the second's mean
            // down.
            val secondMeanRms = secondSumRms / CHUNKS_PER_SECOND
            // This accumulates per-chunk RMS values, so the verdict is a mean of chunk RMS, not an
            // RMS over all samples.
            overallSumRms += secondSumRms
            if (secondPeak > overallPeakAbs) overallPeakAbs = secondPeak
            Log.i(TAG, "[Premise] t=${second}s rms=${"%.1f".format(secondMeanRms)} peak=$secondPeak")
        }

        // For example, a chunk RMS sum of 1200 over 60 chunks gives 20.0, which is above the floor
        // and counts as AUDIO.
        val meanRms = overallSumRms / TOTAL_CHUNKS
        // A mean of exactly 15.0 is judged as silence.
        if (meanRms > SILENCE_FLOOR_RMS) {
            Log.i(
                TAG,
                "[Premise] VERDICT: own-session mic yields AUDIO " +
                    "(mean rms=${"%.1f".format(meanRms)}, peak=$overallPeakAbs, source=$sourceUsed, silence floor=$SILENCE_FLOOR_RMS)",
            )
        } else {
            Log.w(
                TAG,
                "[Premise] VERDICT: SILENCE (mean rms=${"%.1f".format(meanRms)}, peak=$overallPeakAbs, " +
                    "source=$sourceUsed, silence floor=$SILENCE_FLOOR_RMS) — own-session capture is also silenced",
            )
        }
    }

    /**
     * Any mode not listed here, including the -1 failure marker, is printed as UNKNOWN(n).
     */
    private fun audioModeName(mode: Int): String = when (mode) {
        AudioManager.MODE_NORMAL -> "NORMAL"
        AudioManager.MODE_RINGTONE -> "RINGTONE"
        AudioManager.MODE_IN_CALL -> "IN_CALL"
        AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
        else -> "UNKNOWN($mode)"
    }
}
