package ai.garmerix.guardian.sos

/**
 * Pure backoff schedule + enqueue logic for the offline outbound-send queue. It never reads the
 * system clock — [nowMillis] is always injected by the caller.
 */
object SosRetryScheduler {
    /**
     * Four steps, 30 s, 2 min, 10 min, 30 min, with no attempt limit here.
     */
    val BACKOFF_SCHEDULE_MILLIS: List<Long> = listOf(
        30_000L,
        2 * 60_000L,
        10 * 60_000L,
        30 * 60_000L,
    )

    /**
     * How long to wait before the next retry, given how many failed attempts have already been
     * made. Caps at the last entry in the schedule once exhausted (or for a negative count).
     */
    fun nextAttemptDelayMillis(attemptNumber: Int): Long =
        BACKOFF_SCHEDULE_MILLIS.getOrElse(attemptNumber) { BACKOFF_SCHEDULE_MILLIS.last() }

    /**
     * nextAttemptAtMillis equals now, so a new item is due on the first check.
     */
    fun enqueue(request: SosAlertRequest, nowMillis: Long): PendingSosSend =
        PendingSosSend(
            request = request,
            enqueuedAtMillis = nowMillis,
            attempts = 0,
            nextAttemptAtMillis = nowMillis,
        )

    /** True if [pending]'s backoff window has elapsed and it should be attempted now. */
    fun isDue(pending: PendingSosSend, nowMillis: Long): Boolean =
        nowMillis >= pending.nextAttemptAtMillis

    /**
     * Returns a copy of [pending] with its attempt count incremented and its next-attempt time
     * pushed out by the backoff schedule entry for its attempt count before this failure.
     */
    fun afterFailedAttempt(pending: PendingSosSend, nowMillis: Long): PendingSosSend {
        // Example: attempts 0 failing at t gives attempts 1, next at t+30 s; attempts 3 or more
        // wait 30 min.
        val nextAttemptNumber = pending.attempts + 1
        return pending.copy(
            attempts = nextAttemptNumber,
            nextAttemptAtMillis = nowMillis + nextAttemptDelayMillis(pending.attempts),
        )
    }
}
