package ai.garmerix.guardian.callanalysis

import android.util.Log

/**
 * Test Mode's reaction to the recognizer giving up after repeated consecutive errors: leaves an
 * honest terminal status message so the user sees the recognizer stopped and can retry.
 */
internal object RecognizerGaveUpAction : () -> Unit {
    override fun invoke() {
        Log.w("CallAnalysis", "[TestMode] recognizer gave up after repeated consecutive errors")
        // Only the status message changes. isRunning is not touched, so the session itself is not
        // stopped here.
        TestModeSession._state.value = TestModeSession._state.value.copy(
            statusMessage = "Speech recognition failed repeatedly and stopped for this test session.",
        )
    }
}
