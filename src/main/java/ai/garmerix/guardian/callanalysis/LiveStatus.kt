package ai.garmerix.guardian.callanalysis

/** Live-analysis state. */
enum class LiveStatus {
    /**
     * Every value except LISTENING carries the OFF_ prefix.
     */
    LISTENING,
    OFF_PROTECTION_PAUSED,
    OFF_NO_ACTIVE_CALL,
    OFF_NOT_ON_SPEAKER,
    OFF_RECORD_AUDIO_DENIED,      // RECORD_AUDIO not granted
    OFF_PHONE_STATE_DENIED,       // READ_PHONE_STATE not granted
    OFF_ASR_UNAVAILABLE,          // speech recognizer unavailable
}
