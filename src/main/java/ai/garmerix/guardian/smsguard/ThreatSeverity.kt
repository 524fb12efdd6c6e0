package ai.garmerix.guardian.smsguard

// Severity level of a detected threat.
enum class ThreatSeverity {
    /**
     * Declared lowest first, so ordinal order ranks severity.
     */
    LOW,
    MEDIUM,
    HIGH
}
