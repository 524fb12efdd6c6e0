package ai.garmerix.guardian.cameralock

/**
 * One row in the blocked-call timeline.
 *
 * [packageName] is the app that hosted the call.
 */
data class BlockedCallEntry(
    val id: String,
    val callerLabel: String,
    val packageName: String,
    val timestampMillis: Long
)
