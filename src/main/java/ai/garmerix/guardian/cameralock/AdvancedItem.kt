/*
 * Returns a composable lazy-list item that passes the current values of three shared states, plus
 * their change handlers, to AdvancedRndCard. The item reads the states when it composes, so state
 * changes recompose the card.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Only the expand toggle is kept with remember. The two flag handlers are rebuilt on every
 * recomposition, and each one sets its state and then persists the value.
 */
@Suppress("unused")
internal fun AdvancedItem(
    advancedExpanded: MutableState<Boolean>,
    legacyFlagEnabled: MutableState<Boolean>,
    context: Context,
    earpieceFlagEnabled: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    val expanded = advancedExpanded.value
    AdvancedRndCard(
        showRndFlags = expanded,
        onToggleRndFlags = remember { AdvancedExpandToggle(advancedExpanded) },
        legacyFlagEnabled = legacyFlagEnabled.value,
        onLegacyFlagChange = LegacyFlagChange(context, legacyFlagEnabled),
        earpieceFlagEnabled = earpieceFlagEnabled.value,
        onEarpieceFlagChange = EarpieceFlagChange(context, earpieceFlagEnabled),
    )
}
