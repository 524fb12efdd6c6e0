/*
 * Holds a chat peer username from an intent until the UI reads it and calls consume.
 */
package ai.garmerix.guardian

import kotlinx.coroutines.flow.MutableStateFlow

object PendingChatPeerRequest {
    val requested = MutableStateFlow<String?>(null)

    fun request(peerUsername: String?) {
        // Null or blank names are ignored, so an earlier pending peer stays set.
        if (!peerUsername.isNullOrBlank()) {
            requested.value = peerUsername
        }
    }

    fun consume() {
        requested.value = null
    }
}
