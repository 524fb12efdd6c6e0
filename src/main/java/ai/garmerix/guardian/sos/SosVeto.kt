package ai.garmerix.guardian.sos

/** SOS veto codes. */
enum class SosVeto {
    /** V1 — caller number equals a saved nominee E.164 number. */
    V1_CALLER_IS_NOMINEE,

    /** V2 — caller is a known number. */
    V2_KNOWN_NUMBER,

    /** V2 unavailable — fail-closed veto. */
    V2_UNAVAILABLE_FAIL_CLOSED,

    /** V3 — caller matches the institution directory. */
    V3_INSTITUTION_DIRECTORY_MATCH,

    /** V4 — user marked caller safe. */
    V4_USER_MARKED_SAFE,

    /** V7 — outbound call. */
    V7_OUTBOUND_CALL,
}
