package ai.garmerix.guardian.model

/**
 * Rolls a list of [Finding]s up into a single [CheckResult]: passing when there
 * are none, otherwise failing with the worst finding's severity.
 */
fun rollUp(
    id: String,
    name: String,
    findings: List<Finding>,
    allClearExplanation: String,
): CheckResult {
    if (findings.isEmpty()) {
        return CheckResult(
            id = id,
            name = name,
            status = CheckStatus.PASS,
            severity = Severity.NONE,
            explanation = allClearExplanation,
        )
    }
    // maxBy returns the first finding with the highest penalty, so ties go to the earliest finding
    // in the list.
    val worst = findings.maxBy { it.severity.penalty }
    // The reason always comes from the first finding, not the worst. For example, three findings
    // give "<first description> (+2 more indicators)".
    val shortReason = if (findings.size == 1) {
        findings.first().description
    } else {
        "${findings.first().description} (+${findings.size - 1} more indicator${if (findings.size > 2) "s" else ""})"
    }
    return CheckResult(
        id = id,
        name = name,
        status = CheckStatus.FAIL,
        severity = worst.severity,
        explanation = shortReason,
    )
}
