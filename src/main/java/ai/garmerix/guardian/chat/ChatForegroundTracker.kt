package ai.garmerix.guardian.chat

/**
 * Volatile so a change made on one thread is seen by readers on other threads.
 */
object ChatForegroundTracker {
    // Peer whose conversation is currently open, or null if none.
    @Volatile
    var activePeerUsername: String? = null

    /** Marks [peer]'s conversation as the one on screen (null: none). */
    @JvmName("markActivePeerUsername") // the property's own setter already has the JVM name
    fun setActivePeerUsername(peer: String?) {
        activePeerUsername = peer
    }
}
