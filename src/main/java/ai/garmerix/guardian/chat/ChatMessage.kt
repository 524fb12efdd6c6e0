package ai.garmerix.guardian.chat

/**
 * A single chat message.
 */
data class ChatMessage(
    val id: String,
    val peerUsername: String,    // username of the other party
    val fromMe: Boolean,         // true if this device's user sent it
    val text: String,
    val timestampMs: Long,
    val status: MessageStatus,
)
