/*
 * Single stateless click handler that marks the shared app lock state as unlocked.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.applock.AppLockState

internal object AppRootUnlockAction : () -> Unit {
    override fun invoke() = AppLockState.markUnlocked()
}
