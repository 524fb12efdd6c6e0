package ai.garmerix.guardian.behavioural

object DurationMultiplier {

    /** Risk multiplier gained per hour of call duration. */
    const val PER_HOUR_RATE: Double = 0.15

    /** Maximum additional multiplier a duration can contribute (= +0.5× at ≥ 3.3 h). */
    const val CAP: Double = 0.5

    private const val MILLIS_PER_HOUR: Double = 60.0 * 60.0 * 1000.0

    /**
     * Risk multiplier for a call of [durationMillis]. Always ≥ 1.0 so the
     * composer can safely apply it via multiplication without zeroing
     * out a base score for a zero-length call. Negative durations
     * (clock skew, malformed input) clamp to 0.
     */
    fun multiplierFor(durationMillis: Long): Double {
        val clampedMillis = durationMillis.coerceAtLeast(0L)
        val hours = clampedMillis.toDouble() / MILLIS_PER_HOUR
        val raw = hours * PER_HOUR_RATE
        // The cap is hit when raw reaches 0.5, about 3.33 h. A 2 h call gives 1.3; a 5 h call
        // gives 1.5.
        val capped = minOf(CAP, raw)
        return 1.0 + capped
    }
}
