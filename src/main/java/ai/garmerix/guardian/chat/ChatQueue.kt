package ai.garmerix.guardian.chat

/**
 * Messages from the peer are never pending; ours stay pending under any status except DELIVERED.
 */
object ChatQueue {

    // A message sent by this device that hasn't been delivered yet.
    fun isPending(message: ChatMessage): Boolean =
        message.fromMe && message.status != MessageStatus.DELIVERED

    // Oldest first.
    fun pendingRetries(conversations: Map<String, List<ChatMessage>>): List<ChatMessage> =
        conversations.values.flatten()
            .filter { isPending(it) }
            .sortedBy { it.timestampMs }
}
