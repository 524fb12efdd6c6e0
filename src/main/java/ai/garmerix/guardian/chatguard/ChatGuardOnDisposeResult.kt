/*
 * Removes the given observer from the owner's lifecycle when the Compose effect is disposed, so
 * the observer stops receiving lifecycle events.
 */
package ai.garmerix.guardian.chatguard

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ChatGuardOnDisposeResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
