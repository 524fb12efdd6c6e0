package ai.garmerix.guardian.chat

/**
 * Volatile so a change made on one thread is seen by readers on other threads.
 */
object ChatForegroundTracker {
    // Peer whose conversation is currently open, or null if none.
    @Volatile
    var activePeerUsername: String? = null
}
