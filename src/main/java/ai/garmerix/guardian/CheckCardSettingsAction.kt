/*
 * Binds one check action to the open-settings callback, giving the card's button a no-argument
 * click handler.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.model.CheckAction

internal class CheckCardSettingsAction(
    private val onOpenSettings: (CheckAction) -> Unit,
    private val action: CheckAction,
) : () -> Unit {
    override fun invoke() = onOpenSettings(action)
}
