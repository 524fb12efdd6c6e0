package ai.garmerix.guardian.behavioural

import ai.garmerix.guardian.callanalysis.TelephonyCallState

/**
 * CallDirectionInference — infers inbound vs outbound for the offhook
 * (active) call.
 *
 * The OFFHOOK state carries no direction, but the IMMEDIATELY PRECEDING
 * state does:
 *
 * ```
 *   RINGING -> OFFHOOK     ⇒ INBOUND   (callee answered the ring)
 *   IDLE    -> OFFHOOK     ⇒ OUTBOUND  (no ring; the user dialed out)
 * ```
 *
 * This is a pure mapping of that one value, kept here so the inference
 * rule is isolated and directly testable. It is a best-effort inference
 * and can mis-fire on exotic paths.
 */
object CallDirectionInference {

    /**
     * The direction implied by the state immediately before the call went
     * OFFHOOK ([previousState]). `RINGING` → the user received it;
     * `IDLE`/`UNKNOWN` (dial-out with no ring) → the user placed it;
     * `OFFHOOK` (two offhook states) is ambiguous → [CallDirection.UNKNOWN].
     */
    fun inferOnOffhook(previousState: TelephonyCallState): CallDirection = when (previousState) {
        // A ring just before OFFHOOK means the user answered an incoming call.
        TelephonyCallState.RINGING -> CallDirection.INBOUND
        // An unreadable prior state is treated like IDLE, so it yields OUTBOUND rather than
        // UNKNOWN.
        TelephonyCallState.IDLE, TelephonyCallState.UNKNOWN -> CallDirection.OUTBOUND
        // This when has no else branch, so any new state value must be mapped here before this
        // compiles.
        TelephonyCallState.OFFHOOK -> CallDirection.UNKNOWN
    }
}
