package ai.garmerix.guardian.detectors

/**
 * [HarmfulAppSource] backed by a list of seeded entries, looked up by package name.
 */
class CompositeHarmfulAppSource(
    private val seeded: List<HarmfulAppSource.HarmfulAppEntry> = CuratedHarmfulAppSeeds.ENTRIES,
) : HarmfulAppSource {

    // Built on first lookup rather than eagerly.
    private val seededByPackage: Map<String, HarmfulAppSource.HarmfulAppEntry> by lazy {
        // associateBy keeps the last entry when package names repeat.
        seeded.associateBy { it.packageName }
    }

    /**
     * Returns null for any package not in the seeded list.
     */
    override fun lookup(packageName: String): HarmfulAppSource.HarmfulAppEntry? =
        seededByPackage[packageName]
}
