/*
 * Returns a lazy-list item for ExemptionsCard, passing in the current exemption list, the input
 * text and the protect-all flag together with the handlers that change them.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Only the text-change handler is kept with remember. AddExemption and RemoveExemption are
 * recreated on each recomposition, and both reload the list from the store after writing.
 */
@Suppress("unused")
internal fun ExemptionsItem(
    exemptions: MutableState<List<String>>,
    newExemption: MutableState<String>,
    context: Context,
    protectAllCalls: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    ExemptionsCard(
        exemptions = exemptions.value,
        newExemption = newExemption.value,
        onNewExemptionChange = remember { NewExemptionChange(newExemption) },
        onAdd = AddExemption(context, newExemption, exemptions),
        onRemoveEntry = RemoveExemption(context, exemptions),
        protectAllCalls = protectAllCalls.value,
    )
}
