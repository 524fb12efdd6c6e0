package ai.garmerix.guardian.model

/**
 * Per-package detail for a check, with an optional action for that package.
 */
data class CheckSubItem(
    val packageName: String,
    val label: String,
    val detail: String,
    val tier: OffenderTier = OffenderTier.TIGHTEN,
    val harmfulReason: String? = null,
    val harmfulSourceName: String? = null,
    val harmfulSourceDate: String? = null,
    val action: CheckAction? = null,
)
