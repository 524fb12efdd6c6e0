package ai.garmerix.guardian.smsguard

/** Result of evaluating one category against a message. */
data class SmsCategoryResult(
    val category: ScamCategory,
    val matched: Boolean,
    val matches: List<SmsPatternMatch>,
    val explanation: String,
)
