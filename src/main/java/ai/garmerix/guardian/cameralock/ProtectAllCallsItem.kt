/*
 * Returns a lazy-list item that shows the protect-all-calls switch with its current value. When
 * the switch is flipped, ProtectAllCallsToggle updates that state and persists the choice.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("unused")
internal fun ProtectAllCallsItem(
    protectAllCalls: MutableState<Boolean>,
    context: Context,
): @Composable LazyItemScope.() -> Unit = {
    ProtectAllCallsCard(
        protectAllCalls = protectAllCalls.value,
        onCheckedChange = ProtectAllCallsToggle(context, protectAllCalls),
    )
}
