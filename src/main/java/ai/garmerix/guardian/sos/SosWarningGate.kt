package ai.garmerix.guardian.sos

/**
 * Blocks SOS notification when the user acted on the warning (false alarm) or when the
 * warning UI was never shown — fail closed.
 */
class SosWarningGate {

    private data class State(
        val shownAtMillis: Long?,
        val dismissedAsFalseAlarm: Boolean
    )

    private val calls = mutableMapOf<Long, State>()

    fun recordWarningShown(callId: Long, atMillis: Long) {
        val prev = calls[callId]
        /**
         * Repeat shows keep the first timestamp and never undo an earlier dismissal.
         */
        calls[callId] = State(shownAtMillis = prev?.shownAtMillis ?: atMillis, dismissedAsFalseAlarm = prev?.dismissedAsFalseAlarm ?: false)
    }

    fun recordDismissedAsFalseAlarm(callId: Long) {
        val prev = calls[callId]
        // A dismissal before any show leaves shownAtMillis null, so notifying stays blocked.
        calls[callId] = State(shownAtMillis = prev?.shownAtMillis, dismissedAsFalseAlarm = true)
    }

    fun canProceedToNotify(callId: Long): Boolean {
        // Unknown or cleared calls fail closed.
        val s = calls[callId] ?: return false
        if (s.shownAtMillis == null) return false
        return !s.dismissedAsFalseAlarm
    }

    fun clearCall(callId: Long) {
        calls.remove(callId)
    }
}
