package ai.garmerix.guardian.model

/**
 * A remediation action attached to a CheckResult or CheckSubItem.
 */
data class CheckAction(
    val tier: ActionTier,
    val label: String,
    val kind: ActionKind,
    /** Package the action targets, or null when it targets none. */
    val targetPackage: String? = null,
    /** Steps the user performs by hand. */
    val manualSteps: List<String> = emptyList(),
)
