package ai.garmerix.guardian.behavioural

import ai.garmerix.guardian.callanalysis.TelephonyCallState
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Singleton tracker for behavioural call context — contact/history/direction/
 * platform/context‑score.
 *
 * Populated by [onIncomingCallRinging], [onTelephonyStateChanged],
 * [onCallBecameActive], and [onCallEnded]. Reset to
 * [CallContextSnapshot.idle] in [onCallEnded].
 *
 * Uses its own [SupervisorJob] scope for the asynchronous lookups.
 */
object BehaviouralCallContext {

    private const val TAG = "BehaviouralCallContext"

    /**
     * With SupervisorJob, one failed lookup coroutine does not cancel the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _snapshot = MutableStateFlow(CallContextSnapshot.idle())
    val snapshot: StateFlow<CallContextSnapshot> = _snapshot.asStateFlow()

    // ── Incoming-number buffer ────────────────────────────────────────────
    // Set when RINGING fires; cleared in onCallEnded.
    @Volatile private var pendingNumber: String? = null
    /**
     * Set only by a RINGING event, and it forces INBOUND on the next OFFHOOK.
     */
    @Volatile private var pendingNumberConfirmedInbound: Boolean = false

    // ── Platform migration state ──────────────────────────────────────────
    // Set when telephony drops to IDLE; read when a VoIP call becomes active
    // to measure the drop-to-redial gap.
    @Volatile private var lastTelephonyEndedAtMillis: Long? = null

    // ── Direction state ───────────────────────────────────────────────────
    // Inferred on OFFHOOK; applied to SIM calls in onCallBecameActive.
    @Volatile private var pendingDirection: CallDirection = CallDirection.UNKNOWN

    /**
     * Called when the phone starts ringing. Records the incoming number
     * (may be null) and marks the call as inbound.
     */
    fun onIncomingCallRinging(rawNumber: String?) {
        pendingNumber = rawNumber
        pendingNumberConfirmedInbound = true
        Log.i(TAG, "[$TAG] incoming call ringing, number-known=${rawNumber != null}")
    }

    /**
     * Called on every telephony state transition. Uses the previous→new state
     * transition as the inference input together with whether a ring was
     * previously captured.
     *
     * - On OFFHOOK: infers direction (ring‑confirmed → INBOUND, else inference engine).
     * - On IDLE: records drop‑time for platform‑migration gap measurement.
     */
    fun onTelephonyStateChanged(
        previous: TelephonyCallState,
        new: TelephonyCallState,
        nowMillis: Long,
    ) {
        // Direction is inferred only on entering OFFHOOK, so repeated OFFHOOK reports keep the
        // first result.
        if (new == TelephonyCallState.OFFHOOK && previous != TelephonyCallState.OFFHOOK) {
            // A captured ring takes precedence over the inference engine.
            pendingDirection = if (pendingNumberConfirmedInbound) {
                CallDirection.INBOUND
            } else {
                CallDirectionInference.inferOnOffhook(previous)
            }
            Log.i(TAG, "[$TAG] direction inferred = $pendingDirection (ring-confirmed=$pendingNumberConfirmedInbound)")
        }
        if (new == TelephonyCallState.IDLE) {
            // This survives onCallEnded, so a VoIP call after the drop can still measure the gap.
            lastTelephonyEndedAtMillis = nowMillis
        }
    }

    /**
     * Called when the audio path becomes active.
     *
     * - SIM call: immediate snapshot with direction; fires async contact/history lookups.
     * - VoIP call: origin = VOIP; checks platform-migration gap; direction UNKNOWN;
     *   fires the same async lookups.
     */
    fun onCallBecameActive(context: Context, isVoip: Boolean, nowMillis: Long) {
        val origin = if (isVoip) CallOrigin.VOIP else CallOrigin.SIM
        // VoIP calls never take the direction inferred from telephony state.
        val direction = if (isVoip) CallDirection.UNKNOWN else pendingDirection
        val migration = if (isVoip) {
            // Migration is checked only for VoIP, and a null drop time is passed through to the
            // detector.
            PlatformMigrationDetector.isMigration(lastTelephonyEndedAtMillis, nowMillis)
        } else false

        // Falls back to hour 0 if the calendar lookup throws.
        val hourLocal = try {
            java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        } catch (_: Throwable) { 0 }

        // Captured now, so the lookups use this number even if onCallEnded clears pendingNumber
        // before they run.
        val numberForLookup = pendingNumber

        // Immediate partial snapshot — lookups update it asynchronously below.
        _snapshot.value = CallContextSnapshot(
            callActive = true,
            direction = direction,
            origin = origin,
            callerNumber = numberForLookup,
            callStartedAtMillis = nowMillis,
            isPlatformMigration = migration,
            hourOfDay = hourLocal,
            inContacts = Signal.Unavailable("contacts lookup in progress"),
            contactHistory = Signal.Unavailable("call-log lookup in progress"),
        )
        Log.i(TAG, "[$TAG] call active: origin=$origin direction=$direction migration=$migration")

        // ── Async contact / history lookups ──────────────────────────────
        // A failing lookup falls back to an Unavailable signal.
        scope.launch {
            val contacts = try {
                ContactHistoryLookup.isInContacts(context, numberForLookup)
            } catch (e: Throwable) {
                Log.w(TAG, "[$TAG] contacts lookup threw", e)
                Signal.Unavailable("contacts lookup failed")
            }
            val history = try {
                ContactHistoryLookup.contactHistory(context, numberForLookup, nowMillis)
            } catch (e: Throwable) {
                Log.w(TAG, "[$TAG] call-log lookup threw", e)
                Signal.Unavailable("call-log lookup failed")
            }
            // Discard if the call has already ended or a new one started
            // (both would have changed callStartedAtMillis).
            _snapshot.update { current ->
                // callStartedAtMillis serves as the call identity, so two activations with the same
                // nowMillis cannot be told apart.
                if (current.callActive && current.callStartedAtMillis == nowMillis) {
                    current.copy(inContacts = contacts, contactHistory = history)
                } else {
                    Log.i(TAG, "[$TAG] lookup result discarded — call already ended/changed")
                    current
                }
            }
        }
    }

    /**
     * Clears the per-call state and resets the snapshot to idle.
     * `lastTelephonyEndedAtMillis` is intentionally NOT cleared here —
     * [onTelephonyStateChanged] sets it on IDLE so the next VoIP call
     * can measure the drop-to-redial gap for platform-migration detection.
     */
    fun onCallEnded() {
        // Clearing these stops the next call without a ring from being taken as inbound.
        pendingNumber = null
        pendingNumberConfirmedInbound = false
        pendingDirection = CallDirection.UNKNOWN
        _snapshot.value = CallContextSnapshot.idle()
        Log.i(TAG, "[$TAG] call ended — snapshot reset to idle")
    }
}
