package ai.garmerix.guardian.callscreen

/**
 * Local screening outcome: the verdict for a call and the reason behind it.
 */
data class ScreeningVerdict(
    val verdict: CallVerdict,
    val reason: String
)
