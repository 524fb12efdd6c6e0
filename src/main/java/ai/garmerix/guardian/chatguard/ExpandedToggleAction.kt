/*
 * Flips the expanded flag on each call, so false becomes true and true becomes false.
 */
package ai.garmerix.guardian.chatguard

import androidx.compose.runtime.MutableState

internal class ExpandedToggleAction(
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
