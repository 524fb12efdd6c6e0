package ai.garmerix.guardian.smsguard

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Unregisters the lifecycle observer when the effect leaves the composition.
 */
class SmsGuardObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    // Must be the same observer instance that was added, or it keeps receiving events after
    // disposal.
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
