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
