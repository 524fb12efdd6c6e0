/*
 * Jumps straight to the verified call screen and clears the focus target, in the same way as a
 * manual screen pick.
 */
package ai.garmerix.guardian

import androidx.compose.runtime.MutableState

internal class AppRootVerifiedCallAction(
    private val screen: MutableState<AppScreen>,
    private val focusTarget: MutableState<AppScreen?>,
) : () -> Unit {
    override fun invoke() {
        screen.value = AppScreen.VERIFIED_CALL; focusTarget.value = null
    }
}
