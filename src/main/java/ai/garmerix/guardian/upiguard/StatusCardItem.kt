/*
 * Renders a lazy-list entry as a StatusCard of the current LiveStatus; reading status.value during
 * composition recomposes the card when the state changes.
 */
package ai.garmerix.guardian.upiguard

import ai.garmerix.guardian.upiguard.UpiGuardTelemetry.LiveStatus
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class StatusCardItem(private val status: State<LiveStatus>) {
    @Composable
operator fun invoke(scope: LazyItemScope) {
                        StatusCard(status = status.value)
                    }
}
