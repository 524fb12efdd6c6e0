package ai.garmerix.guardian.applock

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide "unlocked this session" state. Not persisted:
 * starts locked, and locks again when the process is backgrounded.
 */
object AppLockState {
    /**
     * Starts false, so every new process begins locked.
     */
    private val _unlocked = MutableStateFlow(false)
    val unlocked: StateFlow<Boolean> = _unlocked

    /**
     * Set before launching a deliberate external activity, so the next
     * backgrounding it causes does not lock the app.
     */
    @Volatile
    private var suppressNextAutoLock = false

    fun markUnlocked() { _unlocked.value = true }
    fun lock() { _unlocked.value = false }

    fun isUnlocked(): Boolean = _unlocked.value

    fun expectExternalReturn() {
        suppressNextAutoLock = true
    }

    /** Called on backgrounding — consumes the flag if set, otherwise locks. */
    fun onProcessBackgrounded() {
        // Only one backgrounding is suppressed: the flag is cleared here, so the backgrounding
        // after it locks as usual.
        if (suppressNextAutoLock) {
            suppressNextAutoLock = false
        } else {
            lock()
        }
    }
}
