package ai.garmerix.guardian.sos

/**
 * The cancel window before an SOS actually sends.
 * Cancel / snooze-this-call stop THAT call. `pauseForAppOpen` stops the
 * countdown and HOLDS the time already elapsed while the app is open; `resume`
 * continues the countdown from the held point.
 */
class SosCancelWindow(private val totalDurationMillis: Long = DEFAULT_DURATION_MILLIS) {
    private var startedAtMillis: Long? = null
    private var pausedAtMillis: Long? = null
    private var elapsedBeforePauseMillis = 0L
    private var cancelled = false
    private var snoozed = false

    fun start(nowMillis: Long) { startedAtMillis = nowMillis }

    fun cancel() { cancelled = true }

    fun snoozeThisCall() { snoozed = true }

    /** The app is open, so the countdown is paused (held), not stopped. */
    fun pauseForAppOpen(nowMillis: Long) {
        // A second pause while already paused is ignored so held time is not counted twice; before
        // start there is nothing to hold.
        if (cancelled || snoozed || pausedAtMillis != null) return
        val started = startedAtMillis ?: return
        // Elapsed time accumulates across pause/resume cycles. Example: start at 0, pause at 20000
        // holds 20000; resume at 50000, and at 60000 remaining is 60000 - 30000 = 30000.
        elapsedBeforePauseMillis += (nowMillis - started).coerceAtLeast(0L)
        pausedAtMillis = nowMillis
    }

    /** Releases a paused countdown; [remainingMillis] then continues from the held point. */
    fun resume(nowMillis: Long) {
        if (pausedAtMillis == null) return
        pausedAtMillis = null
        // The start moves to the resume time so the paused span never counts as elapsed.
        startedAtMillis = nowMillis
    }

    /** Remaining wait time. While paused it is FROZEN at the held value. */
    fun remainingMillis(nowMillis: Long): Long {
        if (cancelled || snoozed) return 0L
        return (totalDurationMillis - elapsedSoFar(nowMillis)).coerceAtLeast(0L)
    }

    private fun elapsedSoFar(nowMillis: Long): Long {
        if (pausedAtMillis != null) return elapsedBeforePauseMillis
        val started = startedAtMillis ?: return 0L
        return elapsedBeforePauseMillis + (nowMillis - started).coerceAtLeast(0L)
    }

    fun outcome(nowMillis: Long): CancelWindowOutcome = when {
        cancelled -> CancelWindowOutcome.CANCELLED
        snoozed -> CancelWindowOutcome.SNOOZED
        pausedAtMillis != null -> CancelWindowOutcome.PAUSED
        // Not started yet reports RUNNING even though the full duration remains.
        startedAtMillis == null -> CancelWindowOutcome.RUNNING
        remainingMillis(nowMillis) <= 0L -> CancelWindowOutcome.ELAPSED
        else -> CancelWindowOutcome.RUNNING
    }

    companion object {
        /** Default countdown length. */
        const val DEFAULT_DURATION_MILLIS = 60000L
    }
}
