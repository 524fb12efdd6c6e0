package ai.garmerix.guardian.chat

/**
 * Upsert replaces by id before sorting, so a duplicate id never yields two entries.
 */
object ChatConversationOps {

    // Pure helpers for evolving a single conversation's message list.

    fun upsert(existing: List<ChatMessage>, incoming: ChatMessage): List<ChatMessage> =
        (existing.filterNot { it.id == incoming.id } + incoming).sortedBy { it.timestampMs }

    // Returns the same list if no message has this id.
    fun updateStatus(existing: List<ChatMessage>, id: String, status: MessageStatus): List<ChatMessage> =
        if (existing.none { it.id == id }) existing
        else existing.map { if (it.id == id) it.copy(status = status) else it }

    // Removes one message from a conversation's list.
    fun remove(existing: List<ChatMessage>, id: String): List<ChatMessage> =
        existing.filterNot { it.id == id }

    /**
     * This is the newest message only because upsert keeps lists sorted by timestamp.
     */
    fun lastMessage(messages: List<ChatMessage>): ChatMessage? = messages.lastOrNull()
}
