/*
 * Switches to the chosen screen and clears the focus target, so no target from before carries over
 * into the new selection.
 */
package ai.garmerix.guardian

import androidx.compose.runtime.MutableState

internal class AppRootScreenSelectAction(
    private val screen: MutableState<AppScreen>,
    private val focusTarget: MutableState<AppScreen?>,
) : (AppScreen) -> Unit {
    override fun invoke(it: AppScreen) {
        screen.value = it; focusTarget.value = null
    }
}
