/*
 * Holds one matched phrase and its start and end offsets in the text.
 */
package ai.garmerix.guardian.smsguard

data class SmsPatternMatch(
    val phrase: String,
    val start: Int,
    val end: Int,
)
