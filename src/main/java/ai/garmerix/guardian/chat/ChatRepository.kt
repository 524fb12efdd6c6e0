package ai.garmerix.guardian.chat

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID

/**
 * In-memory chat state plus persistence.
 *
 * State held:
 *   * `conversations` — Map<peerUsername, List<ChatMessage>>, updated via
 *     [ChatConversationOps] and saved through [ChatStore] on every mutation.
 *
 * Delivery results come in through [onDelivered] / [onFailed]; failed
 * messages can be resent with [retry].
 */
object ChatRepository {

    data class Snapshot(
        val conversations: Map<String, List<ChatMessage>> = emptyMap(),
        val loaded: Boolean = false,
    )

    private val _state = MutableStateFlow(Snapshot())
    val state: StateFlow<Snapshot> = _state.asStateFlow()

    fun ensureLoaded(context: android.content.Context) {
        /**
         * Loads from storage only once; later calls keep the in-memory state as it is.
         */
        if (_state.value.loaded) return
        val loaded = ChatStore.load(context)
        _state.value = _state.value.copy(conversations = loaded, loaded = true)
    }

    /**
     * A peer with no conversation gives an empty list, never null.
     */
    fun messagesWith(peerUsername: String): List<ChatMessage> =
        _state.value.conversations[peerUsername] ?: emptyList()

    fun knownPeers(): Set<String> = _state.value.conversations.keys

    /** Add an outbound message in `Sending` state with a freshly generated
     *  local id. Returns the message so the UI can render it immediately. */
    fun composeOutgoing(
        context: android.content.Context, peerUsername: String, text: String,
    ): ChatMessage {
        // The random UUID is the id that later onDelivered, onFailed and retry calls look up.
        val msg = ChatMessage(
            id = java.util.UUID.randomUUID().toString(),
            peerUsername = peerUsername,
            fromMe = true,
            text = text,
            timestampMs = System.currentTimeMillis(),
            status = MessageStatus.SENDING,
        )
        mutate(context, peerUsername) { ChatConversationOps.upsert(it, msg) }
        return msg
    }

    /** Add an inbound message as delivered. A non-positive server timestamp
     *  falls back to the local clock. */
    fun onIncoming(
        context: android.content.Context,
        fromUsername: String,
        id: String,
        text: String,
        serverTimestampMs: Long,
    ) {
        val msg = ChatMessage(
            id = id,
            peerUsername = fromUsername,
            fromMe = false,
            text = text,
            timestampMs = if (serverTimestampMs > 0L) serverTimestampMs else System.currentTimeMillis(),
            status = MessageStatus.DELIVERED,
        )
        mutate(context, fromUsername) { ChatConversationOps.upsert(it, msg) }
    }

    fun onDelivered(
        context: android.content.Context, peerUsername: String, id: String,
    ) {
        mutate(context, peerUsername) {
            ChatConversationOps.updateStatus(it, id, MessageStatus.DELIVERED)
        }
    }

    fun onFailed(context: android.content.Context, peerUsername: String?, id: String) {
        // Without a peer, look up the conversation that holds the message.
        val target = peerUsername
            ?: _state.value.conversations.entries.firstOrNull { (_, list) ->
                list.any { it.id == id }
            }?.key ?: return
        // With no peer given and no conversation holding this id, the return above skips both the
        // update and the save.
        mutate(context, target) {
            ChatConversationOps.updateStatus(it, id, MessageStatus.FAILED)
        }
    }

    /** Messages waiting for a retry, as selected by [ChatQueue]. */
    fun pendingRetries(): List<ChatMessage> = ChatQueue.pendingRetries(_state.value.conversations)

    /** User tapped "retry" on a failed message. Removes the failed message so
     *  the caller can send its text again. Returns false if the message is
     *  missing or not in a failed state. */
    fun retry(
        context: android.content.Context, peerUsername: String, id: String,
    ): Boolean {
        val existing = messagesWith(peerUsername).firstOrNull { it.id == id }
            ?: return false
        // Only FAILED rows are removed; SENDING or DELIVERED messages return false and nothing is
        // saved.
        if (existing.status != MessageStatus.FAILED) return false
        // Drop the failed row entirely; the caller sends the text again.
        mutate(context, peerUsername) { ChatConversationOps.remove(it, id) }
        return true
    }

    private fun mutate(
        context: android.content.Context,
        peerUsername: String,
        block: (List<ChatMessage>) -> List<ChatMessage>,
    ) {
        // Reads and replaces the whole snapshot; every call also saves the full conversation map,
        // not just this peer's list.
        val current = _state.value
        val list = block(current.conversations[peerUsername] ?: emptyList())
        // The peer's entry is always rewritten, so an empty result still keeps the peer key, and
        // it stays in knownPeers.
        val newConvos = current.conversations + (peerUsername to list)
        _state.value = current.copy(conversations = newConvos)
        ChatStore.save(context, newConvos)
    }
}
