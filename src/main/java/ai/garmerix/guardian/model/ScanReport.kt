package ai.garmerix.guardian.model

/**
 * Aggregate of all check results from one scan.
 */
data class ScanReport(
    val score: Int,
    val band: ScoreBand,
    val checks: List<CheckResult>,
    val scannedAtMillis: Long,
    val deviceSupport: DeviceSupportStatus,
)
