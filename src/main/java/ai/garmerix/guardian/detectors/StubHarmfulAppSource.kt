package ai.garmerix.guardian.detectors

// Harmful-app source with no data: every lookup returns null.
object StubHarmfulAppSource : HarmfulAppSource {
    /**
     * Returning null means there is no entry, so this source never reports any package as harmful.
     */
    override fun lookup(packageName: String): HarmfulAppSource.HarmfulAppEntry? = null
}
