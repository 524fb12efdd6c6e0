package ai.garmerix.guardian.model

/**
 * Per-finding severity. [penalty] decides which finding counts as the worst.
 */
enum class Severity(val penalty: Int, val label: String) {
    /**
     * Penalties rise strictly from NONE to CRITICAL, so the highest penalty is always the most
     * severe.
     */
    NONE(0, "None"),
    LOW(5, "Low"),
    MEDIUM(12, "Medium"),
    HIGH(22, "High"),
    CRITICAL(35, "Critical"),
}
