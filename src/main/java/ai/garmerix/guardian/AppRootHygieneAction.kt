/*
 * Click handler that sends the root UI back to the hygiene screen by writing the shared screen
 * state.
 */
package ai.garmerix.guardian

import androidx.compose.runtime.MutableState

internal class AppRootHygieneAction(
    private val screen: MutableState<AppScreen>,
) : () -> Unit {
    override fun invoke() {
        screen.value = AppScreen.HYGIENE
    }
}
