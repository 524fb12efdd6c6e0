/*
 * Binds one screen to the select callback, giving a bar item a no-argument click handler.
 */
package ai.garmerix.guardian

internal class AppBottomBarSelectAction(
    private val onSelect: (AppScreen) -> Unit,
    private val screen: AppScreen,
) : () -> Unit {
    override fun invoke() = onSelect(screen)
}
