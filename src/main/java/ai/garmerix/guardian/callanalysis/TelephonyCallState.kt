package ai.garmerix.guardian.callanalysis

/** Coarse view of the current call state. */
enum class TelephonyCallState {
    /**
     * UNKNOWN is declared first, so it has ordinal 0.
     */
    UNKNOWN,
    IDLE,
    RINGING,
    OFFHOOK,
}
