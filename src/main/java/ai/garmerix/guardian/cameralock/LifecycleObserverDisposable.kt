/*
 * Cleanup result for a DisposableEffect. It detaches the lifecycle observer from its owner when
 * the effect leaves composition or its keys change.
 */
package ai.garmerix.guardian.cameralock

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
