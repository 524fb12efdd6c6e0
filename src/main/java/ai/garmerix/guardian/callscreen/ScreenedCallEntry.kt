package ai.garmerix.guardian.callscreen

/**
 * One row in the screening timeline.
 *
 * [maskedNumber] is the already-masked rendering of the number.
 */
data class ScreenedCallEntry(
    val id: String,
    val maskedNumber: String,
    val verdict: CallVerdict,
    val reason: String,
    val timestampMillis: Long
)
