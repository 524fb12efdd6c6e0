package ai.garmerix.guardian.behavioural

/**
 * CallMode — the Mode A / Mode B distinction the engine discriminates on.
 *
 *  - **Mode A (transactional)** — a short VoIP / non-SIM call.
 *  - **Mode B (coercion)** — a long SIM/PSTN call.
 *
 * [UNDETERMINED] is used while there is not enough signal to call it
 * either way.
 */
enum class CallMode {
    MODE_A_TRANSACTIONAL,
    MODE_B_COERCION,
    /**
     * Neither mode is assumed as a default; this value stands on its own.
     */
    UNDETERMINED,
}
