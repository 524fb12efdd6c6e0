/*
 * Returns a click handler that flips the shared expanded flag on each call.
 */
package ai.garmerix.guardian.egress

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ExplainerToggle(
    expanded: MutableState<Boolean>,
): () -> Unit = {
    expanded.value = !expanded.value
}
