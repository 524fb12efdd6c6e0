/*
 * Converts chat messages to and from plain string-keyed maps, one conversation at a time. Encoding
 * maps each message through toMap, and decoding drops every entry for which fromMap returns null.
 * The status is stored by enum name and read back with valueOf.
 */
package ai.garmerix.guardian.chat

object ChatCodec {

    fun toMap(message: ChatMessage): Map<String, Any> = mapOf(
        "id" to message.id,
        "peer" to message.peerUsername,
        "fromMe" to message.fromMe,
        "text" to message.text,
        "ts" to message.timestampMs,
        "status" to message.status.name,
    )

    // Returns null for any malformed entry so one bad record never breaks the whole load.
    // A missing or unrecognised "status" falls back to DELIVERED.
    fun fromMap(map: Map<String, Any?>): ChatMessage? {
        val id = map["id"] as? String ?: return null
        val peer = map["peer"] as? String ?: return null
        val fromMe = map["fromMe"] as? Boolean ?: return null
        val text = map["text"] as? String ?: return null
        // Any Number type is accepted, so an Int 5 becomes 5L, and a Double 1.7 is truncated to 1.
        val ts = (map["ts"] as? Number)?.toLong() ?: return null
        val rawStatus = map["status"] as? String
        val status = if (rawStatus == null) {
            MessageStatus.DELIVERED
        } else {
            // valueOf throws for an unknown name, and runCatching turns that into null.
            runCatching { MessageStatus.valueOf(rawStatus) }.getOrNull() ?: MessageStatus.DELIVERED
        }
        return ChatMessage(id, peer, fromMe, text, ts, status)
    }

    fun encodeConversations(conversations: Map<String, List<ChatMessage>>): Map<String, List<Map<String, Any>>> =
        conversations.mapValues { (_, messages) -> messages.map { toMap(it) } }

    /**
     * A conversation key stays in the result even when all of its entries are dropped, leaving an
     * empty list.
     */
    fun decodeConversations(raw: Map<String, List<Map<String, Any?>>>): Map<String, List<ChatMessage>> =
        raw.mapValues { (_, maps) -> maps.mapNotNull { fromMap(it) } }
}
