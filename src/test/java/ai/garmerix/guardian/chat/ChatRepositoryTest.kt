package ai.garmerix.guardian.chat

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun failedMessageIsQueuedForRetryPersistedAndRemovedOnRetry() {
        ChatRepository.ensureLoaded(context)
        val sent = ChatRepository.composeOutgoing(context, "bob", "hi")
        val failed = ChatRepository.composeOutgoing(context, "bob", "are you there")
        ChatRepository.onIncoming(context, "bob", "srv-1", "hello", 0L)
        ChatRepository.onDelivered(context, "bob", sent.id)
        // A failure without a recipient is matched to the conversation holding the id.
        ChatRepository.onFailed(context, null, failed.id)

        assertEquals(listOf(failed.id), ChatRepository.pendingRetries().map { it.id })
        val stored = ChatStore.load(context).getValue("bob").associateBy { it.id }
        assertEquals(MessageStatus.DELIVERED, stored.getValue(sent.id).status)
        assertEquals(MessageStatus.FAILED, stored.getValue(failed.id).status)
        assertFalse(stored.getValue("srv-1").fromMe)

        assertFalse(ChatRepository.retry(context, "bob", sent.id))
        assertTrue(ChatRepository.retry(context, "bob", failed.id))
        assertEquals(listOf(sent.id, "srv-1").toSet(), ChatRepository.messagesWith("bob").map { it.id }.toSet())
        assertTrue(ChatRepository.pendingRetries().isEmpty())
    }
}
