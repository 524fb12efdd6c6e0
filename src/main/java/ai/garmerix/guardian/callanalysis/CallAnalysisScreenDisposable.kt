/*
 * Cleanup result for a Compose DisposableEffect. When disposed, it detaches the lifecycle observer
 * from its owner. It then stops the test-mode session and clears the session's idle result.
 */
package ai.garmerix.guardian.callanalysis

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

@Suppress("FunctionName")
class CallAnalysisScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        TestModeSession.stop()
        TestModeSession.clearIdleResult()
    }
}
