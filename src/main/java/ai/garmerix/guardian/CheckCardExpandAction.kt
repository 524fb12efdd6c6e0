/*
 * Flips a check card's expanded flag on every click, so repeated clicks alternate between expanded
 * and collapsed.
 */
package ai.garmerix.guardian

import androidx.compose.runtime.MutableState

internal class CheckCardExpandAction(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
