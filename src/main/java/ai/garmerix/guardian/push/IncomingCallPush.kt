package ai.garmerix.guardian.push

/**
 * A parsed incoming-call data push.
 *
 * Firebase-free: it operates on a plain `Map<String, String>` (the shape of
 * `RemoteMessage.getData()`).
 *
 * Only the `incoming-call` push type yields a value: any other `type`, or a
 * missing/blank `session` / `caller`, yields `null`, so an unrecognised push is
 * simply ignored.
 */
data class IncomingCallPush(
    val sessionId: String,
    /** The calling side's username. */
    val fromUsername: String,
    /** The intended recipient's username, when the push carries it. */
    val toUsername: String?,
) {
    companion object {
        /**
         * Parse a raw FCM data map into an [IncomingCallPush], or null when the
         * push is not a recognisable incoming-call wake (unknown `type`, or a
         * missing/blank `session` / `caller`).
         */
        fun fromData(data: Map<String, String>): IncomingCallPush? {
            // This is an exact, case-sensitive match on the untrimmed value.
            if (data["type"] != "incoming-call") return null
            // Whitespace-only values trim to empty and are rejected below, so "  " for session
            // yields null.
            val session = data["session"]?.trim().orEmpty()
            // FCM reserves the data key `from` (the sender id) and drops it from the data map, so
            // the caller's username travels as `caller`.
            val from = data["caller"]?.trim().orEmpty()
            if (session.isEmpty() || from.isEmpty()) return null
            return IncomingCallPush(
                sessionId = session,
                fromUsername = from,
                toUsername = data["to"]?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
    }
}
