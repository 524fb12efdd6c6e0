package ai.garmerix.guardian.egress

/** One app-and-domain row seen through the tunnel; uid -1 when the owner is unknown. */
data class ObservedFlow(
    val uid: Int,
    val packageName: String?,
    val appLabel: String,
    val domain: String,
    val count: Int,
    val lastSeenMs: Long,
    val attribution: AttributionQuality,
)
