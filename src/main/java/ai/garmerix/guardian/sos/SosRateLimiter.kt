package ai.garmerix.guardian.sos

/**
 * Pure 30-day CRITICAL auto-notify rate limiter. Takes a raw "last fired at" epoch-millis value
 * rather than any persistence type, so it stays framework-free.
 *
 * Re-arm is passed in explicitly by the caller, never decided by this object.
 */
object SosRateLimiter {
    /**
     * Long arithmetic is needed: 2,592,000,000 ms exceeds Int.MAX_VALUE.
     */
    const val WINDOW_MILLIS: Long = 30L * 24 * 60 * 60 * 1000

    /**
     * Returns true if a CRITICAL-tier auto-notify is allowed to fire now.
     * [lastAutoNotifyAtMillis] is the epoch-millis of the most recent CRITICAL fire, null if none.
     * [nowMillis] is injected by the caller.
     */
    fun canAutoNotify(
        lastAutoNotifyAtMillis: Long?,
        nowMillis: Long,
        explicitlyRearmed: Boolean = false,
    ): Boolean {
        // Re-arm allows a fire even moments after the last one.
        if (explicitlyRearmed) return true
        if (lastAutoNotifyAtMillis == null) return true
        // Fired at 0, the next fire is allowed from 2,592,000,000 on; exactly 30 days counts as
        // allowed.
        return (nowMillis - lastAutoNotifyAtMillis) >= WINDOW_MILLIS
    }
}
