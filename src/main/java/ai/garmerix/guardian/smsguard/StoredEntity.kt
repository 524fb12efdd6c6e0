package ai.garmerix.guardian.smsguard

/**
 * An entity as read back from storage: its type and its text.
 */
data class StoredEntity(
    val type: String,
    val text: String
)
