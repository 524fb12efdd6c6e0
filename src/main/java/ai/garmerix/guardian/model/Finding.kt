/*
 * Pairs a severity with a free-text description of one finding.
 */
package ai.garmerix.guardian.model

data class Finding(
    val severity: Severity,
    val description: String,
)
