/*
 * Deletes one flagged message from the repository by its id.
 */
package ai.garmerix.guardian.chatguard

import android.content.Context

internal class DeleteFlaggedMessageAction(
    private val context: Context,
    private val entry: FlaggedChatMessage
) : () -> Unit {
    override fun invoke(): Unit {
        // The entry is fixed at construction, so this always targets that message, even if the
        // list changes later.
        ChatGuardRepository.delete(context, entry.id)
    }
}
