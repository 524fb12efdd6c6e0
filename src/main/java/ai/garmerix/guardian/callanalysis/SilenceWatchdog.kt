package ai.garmerix.guardian.callanalysis

/**
 * Pure logic for deciding whether an ongoing call has gone silently idle long enough to
 * auto-stop capture.
 */
object SilenceWatchdog {
    const val SILENCE_TIMEOUT_MS: Long = 4_000L

    /**
     * Only fires once audio has *started* flowing at least once. A call recording that
     * never produces any audio at all stays untouched by this watchdog.
     */
    fun shouldAutoStop(
        anyAudioEverHeard: Boolean,
        lastAudibleAudioAtMillis: Long,
        nowMillis: Long,
    ): Boolean {
        if (!anyAudioEverHeard) return false
        // The check is inclusive: with the last audio at 10_000 ms, it stops at exactly 14_000 ms,
        // not 13_999.
        return nowMillis - lastAudibleAudioAtMillis >= SILENCE_TIMEOUT_MS
    }
}
