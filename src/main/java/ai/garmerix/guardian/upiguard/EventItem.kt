/*
 * Renders one lazy-list entry as an EventRow; the item at index must be a GuardEvent, or the cast
 * throws.
 */
package ai.garmerix.guardian.upiguard

import ai.garmerix.guardian.upiguard.UpiGuardTelemetry.GuardEvent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class EventItem(private val items: List<Any?>) {
    @Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
                EventRow(event = (items.get(index) as GuardEvent))
            }
}
