/*
 * Renders the empty-list card as a lazy list item, using the current SMS permission and chat
 * connection flags.
 */
package ai.garmerix.guardian.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyMergedItem(
    private val smsPermissionGranted: MutableState<Boolean>,
    private val chatConnected: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The flags are read during composition, so the card recomposes when either one changes.
        ai.garmerix.guardian.messages.EmptyMergedCard(
            smsPermissionGranted.value,
            chatConnected.value
        )
    }
}
