package ai.garmerix.guardian

/**
 * Takes the current time in ms; the fixed presets ignore it.
 */
enum class SnoozePreset(val label: String, val durationMsFrom: (Long) -> Long) {
    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    ONE_HOUR("1 hour", { 60 * 60 * 1000L }),
    FOUR_HOURS("4 hours", { 4 * 60 * 60 * 1000L }),
    EIGHT_HOURS("8 hours", { 8 * 60 * 60 * 1000L }),
    UNTIL_TOMORROW_MORNING("Until tomorrow morning", { nowMs -> untilTomorrowMorningMs(nowMs) }),
}

/** Hour of the next day at which the "until tomorrow morning" snooze ends, device time zone. */
private const val MORNING_HOUR = 7

/** Milliseconds from [nowMs] to [MORNING_HOUR]:00 of the next calendar day in the device's time zone. */
fun untilTomorrowMorningMs(nowMs: Long): Long {
    val morning = java.util.Calendar.getInstance().apply {
        timeInMillis = nowMs
        add(java.util.Calendar.DAY_OF_YEAR, 1)
        set(java.util.Calendar.HOUR_OF_DAY, MORNING_HOUR)
        set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0)
        set(java.util.Calendar.MILLISECOND, 0)
    }
    return morning.timeInMillis - nowMs
}
