/*
 * Draws the flagged message at a given list position as a FlaggedChatCard. The card gets a delete
 * action bound to that message.
 */
package ai.garmerix.guardian.chatguard

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class FlaggedMessageItem(
    private val items: List<FlaggedChatMessage>,
    private val context: Context
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the lookup throws.
        val entry = items[index]
        FlaggedChatCard(
            entry,
            DeleteFlaggedMessageAction(context, entry)
        )
    }
}
