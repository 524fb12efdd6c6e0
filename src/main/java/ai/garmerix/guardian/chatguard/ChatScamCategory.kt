package ai.garmerix.guardian.chatguard

/** Scam categories detected in chat messages by [ChatPatterns]. */
enum class ChatScamCategory {
    /**
     * Declaration order sets entries order. detect() follows the map's insertion order instead.
     */
    IMPERSONATION,
    INVESTMENT_SCAM,
    JOB_TASK_SCAM,
    ROMANCE_SCAM,
}
