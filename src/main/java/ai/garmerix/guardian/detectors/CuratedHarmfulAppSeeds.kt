package ai.garmerix.guardian.detectors

/**
 * Curated harmful-app entries compiled into the app. Currently empty.
 */
object CuratedHarmfulAppSeeds {
    /**
     * Empty, so the default source's lookup always returns null.
     */
    val ENTRIES: List<HarmfulAppSource.HarmfulAppEntry> = emptyList()
}
