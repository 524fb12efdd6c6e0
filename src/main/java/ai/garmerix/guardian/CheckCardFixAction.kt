/*
 * Binds one check action to the fix callback, giving a button a no-argument click handler.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.model.CheckAction

internal class CheckCardFixAction(
    private val onFixNow: (CheckAction) -> Unit,
    private val action: CheckAction,
) : () -> Unit {
    override fun invoke() = onFixNow(action)
}
