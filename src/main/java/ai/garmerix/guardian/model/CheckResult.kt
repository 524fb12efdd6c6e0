package ai.garmerix.guardian.model

/**
 * One row in the checklist. [subItems] lists per-package detail.
 */
data class CheckResult(
    val id: String,
    val name: String,
    val status: CheckStatus,
    val severity: Severity,
    val explanation: String,
    val actions: List<CheckAction> = emptyList(),
    val subItems: List<CheckSubItem> = emptyList(),
)
