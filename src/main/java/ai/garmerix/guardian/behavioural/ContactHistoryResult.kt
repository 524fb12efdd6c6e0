package ai.garmerix.guardian.behavioural

/**
 * Result of [computeContactHistory]. Booleans here are contact-history
 * *facts* derived from the call log.
 */
data class ContactHistoryResult(
    /** Any OUTGOING call-log entry — the user has dialled this number. */
    val everDialledOut: Boolean,
    /** Any INCOMING/MISSED ("we have spoken") call-log entry. */
    val hasInboundHistory: Boolean,
    /**
     * [everDialledOut] AND [hasInboundHistory] AND the earliest call
     * entry is at least [TWO_WAY_HISTORY_MIN_DAYS] days old.
     */
    val twoWayHistoryAtLeast7Days: Boolean,
    /**
     * True when the call log has no entry of any type — the unambiguous
     * first-ever contact; ≥ 1 record of any type suppresses it.
     */
    val firstEverContact: Boolean,
    /**
     * Number of distinct calendar days (via the supplied bucket) carrying
     * an inbound (INCOMING/MISSED) entry.
     */
    val distinctInboundDayCount: Int
) {
    /**
     * TWO_WAY_HISTORY_MIN_DAYS is compared against elapsed time floored to whole days.
     * REPEAT_CALL_MIN_CONSECUTIVE_DAYS is only the default run length for hasConsecutiveDayRun.
     */
    companion object {
        /** Two-way history must be at least this many days old. */
        const val TWO_WAY_HISTORY_MIN_DAYS = 7L

        /** A consecutive-day run this long marks a repeat-call pattern. */
        const val REPEAT_CALL_MIN_CONSECUTIVE_DAYS = 3
    }
}
