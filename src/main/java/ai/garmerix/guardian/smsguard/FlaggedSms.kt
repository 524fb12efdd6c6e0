/*
 * Stores one flagged message as plain values, with sender kind and severity as strings and
 * entities as StoredEntity rather than ExtractedEntity.
 */
package ai.garmerix.guardian.smsguard

data class FlaggedSms(
    val id: String,
    val timestampMillis: Long,
    val sender: String,
    val senderKind: String,
    val severity: String,
    val categories: List<String>,
    val matchedPhrases: List<String>,
    val entities: List<StoredEntity>,
    val linkHosts: List<String>,
    val reasons: List<String>,
)
