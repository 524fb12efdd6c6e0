/*
 * Stored record of one flagged chat message, holding its source app, sender, time, category
 * evidence and entities.
 */
package ai.garmerix.guardian.chatguard

data class FlaggedChatMessage(
    val id: String,
    val timestampMillis: Long,
    val sourcePackage: String,
    val sourceAppLabel: String,
    val sender: String,
    val categories: List<StoredChatCategoryEvidence>,
    val entities: List<StoredChatEntity>,
)
