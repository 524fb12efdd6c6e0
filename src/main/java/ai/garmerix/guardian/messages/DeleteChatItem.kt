/*
 * Wraps removal of one flagged chat message as a no-argument callback.
 */
package ai.garmerix.guardian.messages

import ai.garmerix.guardian.chatguard.ChatGuardRepository
import android.content.Context

internal class DeleteChatItem(
    private val context: Context,
    private val flaggedItem: FlaggedItem
) : () -> Unit {
    override fun invoke() {
        // The item must be FlaggedItem.Chat; any other subtype makes this cast throw.
        ChatGuardRepository.delete(context, (flaggedItem as FlaggedItem.Chat).message.id)
    }
}
