/*
 * Summarizes one URL's host, its risk flags, an optional brand lookalike match and free-text
 * notes.
 */
package ai.garmerix.guardian.smsguard

data class LinkAnalysis(
    val originalUrl: String,
    val host: String,
    val flags: Set<LinkRiskFlag>,
    val brandLookalike: BrandLookalikeMatch?,
    val notes: List<String>,
) {
    /**
     * True only when the flag set is non-empty, so a brandLookalike match or notes alone leave it
     * false.
     */
    val hasAnyFlag: Boolean get() = flags.isNotEmpty()
}
