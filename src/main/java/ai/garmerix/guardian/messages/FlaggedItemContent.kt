/*
 * Draws one row of the merged list of flagged messages. It picks an SMS or chat card from the
 * item's subtype and gives that card a delete callback and a focus flag. The items and the focused
 * key are captured at construction, and the lazy list calls invoke with each row index.
 */
package ai.garmerix.guardian.messages

import ai.garmerix.guardian.chatguard.FlaggedChatCard
import ai.garmerix.guardian.smsguard.FlaggedSmsCard
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Sms
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FlaggedItemContent(
    private val items: List<FlaggedItem>,
    private val context: Context,
    private val focusedKey: MutableState<Any?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        // A row is marked focused when its key equals focusedKey; reading focusedKey.value here
        // recomposes the row when focus moves.
        when (item) {
            is FlaggedItem.Sms -> FlaggedSmsCard(
                item.sms,
                DeleteSmsItem(context, item),
                focusedKey.value == item.key,
                "SMS",
                Icons.Filled.Sms
            )
            is FlaggedItem.Chat -> FlaggedChatCard(
                item.message,
                DeleteChatItem(context, item),
                focusedKey.value == item.key,
                Icons.Filled.Chat
            )
        }
    }
}
