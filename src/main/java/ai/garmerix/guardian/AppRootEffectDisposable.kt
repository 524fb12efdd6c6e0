/*
 * Cleanup for a lifecycle effect. When the effect leaves composition, this removes the observer
 * from the owner's lifecycle so it stops getting events.
 */
package ai.garmerix.guardian

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class AppRootEffectDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
