package ai.garmerix.guardian.callanalysis

/**
 * A phrase given as a sequence of [tokens]; [maxGap] and [standalone] control how it is matched.
 */
data class SurfaceForm(
    val tokens: List<String>,
    val maxGap: Int = 1,
    val standalone: Boolean = true,
)
