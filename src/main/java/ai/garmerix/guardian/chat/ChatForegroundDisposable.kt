/*
 * Compose effect result whose disposal clears the active chat peer in ChatForegroundTracker by
 * setting it to null.
 */
package ai.garmerix.guardian.chat

import androidx.compose.runtime.DisposableEffectResult

internal class ChatForegroundDisposable : DisposableEffectResult {
    override fun dispose() { ChatForegroundTracker.setActivePeerUsername(null) }
}
