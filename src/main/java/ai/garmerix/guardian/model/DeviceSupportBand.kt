/*
 * Four freshness bands, each carrying the display text shown for it.
 */
package ai.garmerix.guardian.model

/**
 * Overall OS-freshness band.
 */
enum class DeviceSupportBand(val label: String) {
    SUPPORTED("Supported"),
    OVERDUE("Updates overdue"),
    LIKELY_EOL("Likely end-of-life"),
    UNKNOWN("Unknown"),
}
