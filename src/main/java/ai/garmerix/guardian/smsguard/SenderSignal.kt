package ai.garmerix.guardian.smsguard

/**
 * DATA model — inspection findings.
 */
data class SenderSignal(
    val rawSender: String,
    val kind: SenderKind,
    val bodyClaimVsSenderMismatch: Boolean,
    val note: String,
    val dltEntityCode: String? = null,
)
