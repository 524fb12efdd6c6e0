package ai.garmerix.guardian.model

/**
 * Tier on a per-package offender.
 */
enum class OffenderTier {
    /**
     * CheckSubItem uses TIGHTEN when no tier is given.
     */
    TIGHTEN,
    UNINSTALL_CANDIDATE,
}
