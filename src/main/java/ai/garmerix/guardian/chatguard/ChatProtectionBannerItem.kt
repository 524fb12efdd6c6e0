/*
 * Shows the protection banner with the analyzed count and the number of flagged messages.
 */
package ai.garmerix.guardian.chatguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ai.garmerix.guardian.smsguard.ProtectionOnBanner

private class ChatProtectionBannerItem(
    private val analyzedCount: State<Int>,
    private val flagged: State<List<FlaggedChatMessage>>
) {
    @Composable
    fun LazyItemScope.invoke() {
        // Both State values are read here, so this item recomposes when either one changes.
        ProtectionOnBanner(analyzedCount.value, flagged.value.size)
    }
}
