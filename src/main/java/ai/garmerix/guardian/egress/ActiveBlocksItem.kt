/*
 * Wraps ActiveBlocksCard as a callable lazy-list item. It reads both State values during
 * composition, so the card recomposes whenever the blocked domains or blocked UIDs change.
 */
package ai.garmerix.guardian.egress

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ActiveBlocksItem(
    private val blockedDomains: State<Set<String>>,
    private val blockedUids: State<Map<Int, String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ActiveBlocksCard(
            blockedDomains = blockedDomains.value,
            blockedUids = blockedUids.value,
        )
    }
}
