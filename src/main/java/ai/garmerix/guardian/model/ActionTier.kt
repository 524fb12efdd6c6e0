package ai.garmerix.guardian.model

/** How directly a [CheckAction] remedies a finding. */
enum class ActionTier {
    FIX_NOW,
    OPEN_SETTINGS,
    /**
     * Tier is stored apart from ActionKind, so nothing ties MANUAL to MANUAL_GUIDANCE.
     */
    MANUAL,
}
