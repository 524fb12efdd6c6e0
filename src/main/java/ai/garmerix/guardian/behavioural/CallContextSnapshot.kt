package ai.garmerix.guardian.behavioural

/**
 * CallContextSnapshot — the live, per-call source of truth for the
 * behavioural risk engine.
 *
 * It carries the caller origin (SIM vs VoIP), the call start time (from
 * which the duration is measured, see [durationMillisAt]), the inferred
 * direction, the local hour-of-day, and the contact signals.
 */
data class CallContextSnapshot(
    /** Whether a telephony call is active. */
    val callActive: Boolean,
    /**
     * Inferred call direction (inbound vs outbound);
     * [CallDirection.UNKNOWN] when it can't be determined.
     */
    val direction: CallDirection,
    /** SIM vs VoIP. */
    val origin: CallOrigin,
    /** The raw caller number, when known (may be null on a private #). */
    val callerNumber: String?,
    /** When the call started (OFFHOOK), for live duration; null when not in a call. */
    val callStartedAtMillis: Long?,
    /**
     * Whether the current call is a carrier-initiated platform-migration
     * call rather than an ordinary caller. No call / a normal call → false.
     */
    val isPlatformMigration: Boolean,
    /** Local hour-of-day (0–23) for the time-of-day context signal; 0 when idle. */
    val hourOfDay: Int,
    /**
     * Is the caller's number saved in the device's Contacts app?
     *  - [Signal.Known] — the result of a contacts lookup.
     *  - [Signal.Unavailable] — READ_CONTACTS not granted, or no call.
     */
    val inContacts: Signal<Boolean>,
    /**
     * The contact-history signal — has THIS number been in the call log before?
     *  - [Signal.Known] — a call-log history lookup.
     *  - [Signal.Unavailable] — READ_CALL_LOG not granted, no number, or no call.
     */
    val contactHistory: Signal<ContactHistoryResult>,
) {
    /**
     * The current call duration in ms at [nowMillis], measured from
     * [callStartedAtMillis] and never negative; 0 when not in a call.
     */
    fun durationMillisAt(nowMillis: Long): Long =
        callStartedAtMillis?.let { (nowMillis - it).coerceAtLeast(0L) }
            ?: 0L

    /**
     * idle() leaves callStartedAtMillis null, so durationMillisAt returns 0 for it. Both contact
     * signals are Unavailable rather than Known(false), so an idle snapshot gives no contact
     * answer at all. During a call the duration is clamped at zero: a start of 10_000 and a now of
     * 13_500 give 3_500 ms, while a now earlier than the start gives 0 rather than a negative
     * value.
     */
    companion object {
        /** Weight of the time-of-day behavioural-risk term; 0.0 disables it. */
        const val TIME_OF_DAY_WEIGHT = 0.0

        /** Idle snapshot — no call has started; origin and direction are UNKNOWN. */
        fun idle() = CallContextSnapshot(
            callActive = false,
            direction = CallDirection.UNKNOWN,
            origin = CallOrigin.UNKNOWN,
            callerNumber = null,
            callStartedAtMillis = null,
            isPlatformMigration = false,
            hourOfDay = 0,
            inContacts = Signal.Unavailable("no call in progress"),
            contactHistory = Signal.Unavailable("no call in progress"),
        )
    }
}
