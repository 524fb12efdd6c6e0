package ai.garmerix.guardian.behavioural

/**
 * Pure derivation of [ContactHistoryResult] from a contact's call-log
 * rows relative to `now`. [dayBucketOf] maps a timestamp to a calendar-day
 * bucket (defaults to whole days since the epoch); it is injected so the
 * repeat-call / consecutive-day logic stays deterministic in tests.
 */
fun computeContactHistory(
    rows: List<CallLogRow>,
    nowMillis: Long,
    dayBucketOf: (Long) -> Long = { it / 86_400_000L }
): ContactHistoryResult {
    // An empty log is the only path that sets firstEverContact. Every other flag is then false and
    // the count is zero.
    if (rows.isEmpty()) {
        return ContactHistoryResult(
            everDialledOut = false,
            hasInboundHistory = false,
            twoWayHistoryAtLeast7Days = false,
            firstEverContact = true,
            distinctInboundDayCount = 0
        )
    }
    val everDialledOut = rows.any { it.type == CallLogEntryType.OUTGOING }
    val hasInboundHistory = rows.any {
        it.type == CallLogEntryType.INCOMING || it.type == CallLogEntryType.MISSED
    }
    val earliest = rows.minOf { it.timestampMillis }
    // Elapsed time is floored to whole 86,400,000 ms days, not dayBucketOf buckets. A future
    // earliest entry clamps to 0, so 6 days 23 h counts as 6 and fails.
    val twoWay = everDialledOut && hasInboundHistory &&
        (nowMillis - earliest).coerceAtLeast(0L) / 86_400_000L >=
        ContactHistoryResult.TWO_WAY_HISTORY_MIN_DAYS
    // The set collapses several inbound calls in one bucket into a single day.
    val inboundDays = rows
        .filter { it.type == CallLogEntryType.INCOMING || it.type == CallLogEntryType.MISSED }
        .map { dayBucketOf(it.timestampMillis) }
        .toSet()
    return ContactHistoryResult(
        everDialledOut = everDialledOut,
        hasInboundHistory = hasInboundHistory,
        twoWayHistoryAtLeast7Days = twoWay,
        firstEverContact = false,
        distinctInboundDayCount = inboundDays.size
    )
}

/**
 * True when the day buckets contain a run of ≥ [minConsecutiveDays]
 * consecutive calendar days — a repeat-call pattern.
 *
 * A contact called once a week every week (every gap exactly 7 days)
 * does **not** qualify; calls on ≥ [minConsecutiveDays] consecutive days do.
 */
fun hasConsecutiveDayRun(
    dayBuckets: Set<Long>,
    minConsecutiveDays: Int = ContactHistoryResult.REPEAT_CALL_MIN_CONSECUTIVE_DAYS
): Boolean {
    if (minConsecutiveDays <= 0) return true
    if (dayBuckets.isEmpty()) return false
    val days = dayBuckets.sorted()
    var run = 1
    // This covers minConsecutiveDays == 1, where any single bucket qualifies.
    if (run >= minConsecutiveDays) return true
    for (i in 1 until days.size) {
        // Sorted set values are distinct, so only a +1 gap extends the run. For example,
        // {10,11,12} reaches 3, while {10,17,24} stays at 1.
        run = if (days[i] == days[i - 1] + 1) run + 1 else 1
        if (run >= minConsecutiveDays) return true
    }
    return false
}
