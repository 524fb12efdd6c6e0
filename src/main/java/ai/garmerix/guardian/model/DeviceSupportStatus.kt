package ai.garmerix.guardian.model

/**
 * Device support assessment: the band, its texts, patch age in months and
 * how many Android versions the device is behind.
 */
data class DeviceSupportStatus(
    val band: DeviceSupportBand,
    val headline: String,
    val detail: String,
    val monthsSincePatch: Int?,
    val androidVersionsBehind: Int?,
)
