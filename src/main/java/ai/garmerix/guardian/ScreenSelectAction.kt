/*
 * Binds one fixed AppScreen to a selection callback, so each call passes that screen.
 */
package ai.garmerix.guardian

class ScreenSelectAction(
    private val onSelect: (AppScreen) -> Unit,
    private val screen: AppScreen,
) : () -> Unit {
    override fun invoke() {
        onSelect(screen)
    }
}
