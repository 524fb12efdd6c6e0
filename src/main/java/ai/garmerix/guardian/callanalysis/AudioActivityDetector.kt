package ai.garmerix.guardian.callanalysis

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt

/**
 * Audio-activity gating for the call-transcript live path.
 *
 * Monitors the RMS of the raw waveform so audio can be forwarded to the
 * recognizer only while someone is actually speaking, plus a short grace period
 * after speech ends.
 *
 * - [rms] and [AmbientCalibrator] do the level math over a `ShortArray`.
 * - [SpeechGate] holds the rolling pre-roll buffer, hangover timer and gate
 *   flag. "Now" is passed in by the caller, so the state machine has no clock
 *   of its own.
 */
object AudioActivityDetector {

    /** Default RMS (16-bit PCM) below which a chunk is treated as inaudible. */
    const val SILENCE_RMS_FLOOR: Double = 300.0

    /** Upper bound on the calibrated speech threshold. */
    const val THRESHOLD_CEILING: Double = 4_000.0

    /** How long ambient noise is measured before the speech threshold is fixed. */
    const val CALIBRATION_DURATION_MS: Long = 1_000L

    /** Lower bound on the calibrated speech threshold. */
    const val MIN_ABSOLUTE_FLOOR: Double = 800.0

    /** See [SpeechGate]. How much pre-roll is kept so the first word isn't clipped. */
    const val SPEECH_GATE_PREROLL_MS: Long = 400L

    /** See [SpeechGate]. How long to keep forwarding after audio goes quiet. */
    const val SPEECH_GATE_HANGOVER_MS: Long = 400L

    /** The calibrated speech threshold is the ambient RMS times this multiplier. */
    const val SPEECH_MULTIPLIER: Double = 2.75

    /** RMS of a signed-16-bit PCM chunk. Pure; no state. */
    fun rms(samples: ShortArray, len: Int): Double {
        if (len <= 0) return 0.0

        // The sum is kept in Double because one full-scale sample squared is 32768² =
        // 1,073,741,824, so two such squares would already overflow an Int.
        var sumSquares = 0.0
        var i = 0
        
        while (i < len) {
            val v = samples[i].toDouble()
            sumSquares += v * v
            i++
        }

        // Only the first len samples count, and len must not exceed samples.size. Example: [300,
        // -300, 300, -300] gives 300.0, which passes isAudible at the default floor because the
        // test is >=.
        return sqrt(sumSquares / len)
    }

    /** True when a chunk is loud enough to be speech. */
    fun isAudible(samples: ShortArray, len: Int, floor: Double = SILENCE_RMS_FLOOR): Boolean =
        rms(samples, len) >= floor

    /**
     * Measures ambient noise over the first [CALIBRATION_DURATION_MS] and then
     * reports whether a later chunk is louder than that ambient level.
     */
    class AmbientCalibrator {
        var ambientRms: Double = 0.0
            private set

        /**
         * Speech threshold: ambient RMS × [SPEECH_MULTIPLIER], clamped to
         * [MIN_ABSOLUTE_FLOOR]..[THRESHOLD_CEILING] once calibration completes.
         */
        var threshold: Double = MIN_ABSOLUTE_FLOOR
            private set

        var calibrated = false
            private set

        private var calibrationStartMillis = -1L
        private var sumRms = 0.0
        private var frameCount = 0

        /** Returns true when [samples] is treated as local speech. */
        fun onFrame(samples: ShortArray, len: Int, nowMillis: Long): Boolean {
            if (len <= 0) return false

            val frameRms = rms(samples, len)

            // Calibration ends only when a frame arrives at least CALIBRATION_DURATION_MS after
            // the first one. If frames stop coming, it stays uncalibrated.
            if (!calibrated) {
                if (calibrationStartMillis < 0L) calibrationStartMillis = nowMillis
                sumRms += frameRms
                frameCount++

                if (nowMillis - calibrationStartMillis >= CALIBRATION_DURATION_MS) {
                    // frameCount is at least 1 here, so there is no division by zero. This
                    // averages per-frame RMS values, so every frame weighs the same whatever its
                    // len.
                    ambientRms = sumRms / frameCount
                    // Example: an ambient level of 200 gives 550, which is raised to 800. An
                    // ambient level of 2000 gives 5500, which is cut to 4000.
                    threshold = (ambientRms * SPEECH_MULTIPLIER)
                        .coerceIn(MIN_ABSOLUTE_FLOOR, THRESHOLD_CEILING)
                    calibrated = true
                }

                // Every calibration frame reports false, including the one that finishes
                // calibration.
                return false
            }

            return frameRms >= threshold
        }

        /**
         * After reset, the next frame starts a new calibration window.
         */
        fun reset() {
            calibrationStartMillis = -1L
            sumRms = 0.0
            frameCount = 0
            calibrated = false
            ambientRms = 0.0
            threshold = MIN_ABSOLUTE_FLOOR
        }
    }

    /**
     * Conventional VAD arrangement: pre-roll keeps the audio just before speech
     * starts, and hangover keeps forwarding for a short while after speech stops.
     *
     * Owns the rolling pre-roll queue and gate state; the clock is a parameter.
     *
     * @param sampleRateHz rate of the audio being gated, used only to size the
     *   pre-roll in samples.
     */
    class SpeechGate(
        private val preRollTargetMs: Long = SPEECH_GATE_PREROLL_MS,
        private val hangoverMs: Long = SPEECH_GATE_HANGOVER_MS,
        sampleRateHz: Int
    ) {
        /** Rolling pre-roll store, trimmed to about [preRollTargetMs] of audio. */
        private val preRoll: ArrayDeque<ShortArray> = ArrayDeque()
        /**
         * This must always equal the summed sizes of the chunks in preRoll, so the trim below
         * stays correct.
         */
        private var preRollSamples = 0L

        /** The pre-roll window in samples (ms -> samples at the gated rate). */
        private val preRollTargetSamples: Long = preRollTargetMs * sampleRateHz / 1000L

        /** True while audio is (within hangover of) speech. */
        private var gateOpen = false

        /** "Now" (ms) at which speech was last heard; drives hangover. */
        private var lastAudibleMs = 0L

        /**
         * Set to true on the activity-to-silence transition. The caller
         * atomically clears it via [checkAndClearJustClosed].
         */
        private val justClosedFlag = AtomicBoolean(false)

        /** Samples passed to [accept] since construction or [reset]. */
        var totalSamples = 0L
            private set

        /** Samples returned from [accept] for forwarding. */
        var forwardedSamples = 0L
            private set

        /** Samples held back by the gate. */
        val gatedSamples: Long
            get() = totalSamples - forwardedSamples

        /**
         * Process one chunk and return the chunks that should be forwarded to the
         * recognizer.
         *
         * - Speech present -> open the gate, emit the stored pre-roll first (so the
         *   beginning of the utterance isn't lost) then the live chunk.
         * - Silence while the gate is open and still inside [hangoverMs] -> emit the
         *   live chunk only (it stays open).
         * - Silence past the grace period -> close the gate, store the chunk as
         *   pre-roll, emit nothing.
         *
         * @param chunk the raw PCM of this frame.
         * @param audible whether this chunk carries speech (see [isAudible]/the calibrator).
         * @param nowMs time of this chunk, in ms.
         */
        fun accept(chunk: ShortArray, audible: Boolean, nowMs: Long): List<ShortArray> {
            totalSamples += chunk.size

            val out: List<ShortArray>

            if (audible) {
                lastAudibleMs = nowMs

                if (!gateOpen) {
                    // New utterance: flush the collected context ahead of the live chunk.
                    gateOpen = true
                    // Reopening drops a close the caller has not read yet, so
                    // checkAndClearJustClosed misses a short pause.
                    justClosedFlag.set(false)
                    // Chunks are kept and returned by reference, so a caller that reuses one read
                    // buffer would overwrite the stored pre-roll.
                    out = ArrayList<ShortArray>(preRoll.size + 1).apply {
                        addAll(preRoll)
                        preRoll.clear()
                        preRollSamples = 0
                        add(chunk)
                    }
                } else {
                    out = listOf(chunk)
                }
            } else if (gateOpen && nowMs - lastAudibleMs <= hangoverMs) {
                // Silence, but still inside the grace window - keep forwarding so a
                // word that ends right at the boundary isn't cut.
                out = listOf(chunk)
            } else {
                // Hangover elapsed (or gate already closed): close and build pre-roll.
                if (gateOpen) {
                    // Example: last audible at 1000 with a 400 ms hangover. A silent chunk at 1400
                    // is still forwarded, and one at 1401 closes the gate.
                    gateOpen = false
                    // This is set only on the open-to-closed transition, not for each silent chunk
                    // while the gate is closed.
                    justClosedFlag.set(true)
                }

                preRoll.addLast(chunk)
                preRollSamples += chunk.size

                // Trim from the front, keeping only the most recent preRollTargetMs.
                // Stop trimming once only one chunk remains to avoid dropping the chunk
                // we just stored.
                while (preRollSamples > preRollTargetSamples && preRoll.size > 1) {
                    // A single chunk longer than the target is kept whole, so the pre-roll can
                    // exceed preRollTargetSamples. At 16000 Hz the 400 ms target is 6400 samples.
                    val removed = preRoll.removeFirst()
                    preRollSamples -= removed.size
                }

                out = emptyList()
            }

            var forwarded = 0L
            for (forwardedChunk in out) {
                forwarded += forwardedChunk.size
            }
            // Each chunk is forwarded at most once because the pre-roll is cleared when flushed,
            // so gatedSamples never goes negative.
            forwardedSamples += forwarded

            return out
        }

        /** Returns true once per silence transition, then clears the transition flag. */
        fun checkAndClearJustClosed(): Boolean = justClosedFlag.compareAndSet(true, false)

        fun reset() {
            preRoll.clear()
            preRollSamples = 0
            gateOpen = false
            lastAudibleMs = 0L
            justClosedFlag.set(false)
            totalSamples = 0L
            forwardedSamples = 0L
        }
    }
}
