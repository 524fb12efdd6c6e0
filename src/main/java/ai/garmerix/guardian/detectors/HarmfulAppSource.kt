package ai.garmerix.guardian.detectors

/**
 * Pluggable data source for harmful app intelligence.
 * Implement this to provide your own list of known-harmful apps.
 */
interface HarmfulAppSource {
    data class HarmfulAppEntry(
        val packageName: String,
        val displayName: String,
        val category: String,
        val reason: String,
        val sourceName: String,
        val sourceDate: String,
    )

    /**
     * Returns the matching entry, or null when the package is not listed as harmful.
     */
    fun lookup(packageName: String): HarmfulAppEntry?
}
