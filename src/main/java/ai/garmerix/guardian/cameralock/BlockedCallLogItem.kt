/*
 * Returns a lazy-list item that shows BlockedCallLogCard with the current blocked-call list and
 * recomposes when that state changes.
 */
package ai.garmerix.guardian.cameralock

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Suppress("unused")
internal fun BlockedCallLogItem(
    blockedCalls: State<List<BlockedCallEntry>>,
): @Composable LazyItemScope.() -> Unit = {
    BlockedCallLogCard(blockedCalls = blockedCalls.value)
}
