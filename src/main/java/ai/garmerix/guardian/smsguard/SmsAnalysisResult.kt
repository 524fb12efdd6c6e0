/*
 * Holds the full verdict for one SMS: category results, entities, sender and link findings, plus
 * flag, severity and reasons.
 */
package ai.garmerix.guardian.smsguard

data class SmsAnalysisResult(
    val sender: String,
    val timestampMillis: Long,
    val categoryResults: List<SmsCategoryResult>,
    val entities: List<ExtractedEntity>,
    val senderSignal: SenderSignal,
    val linkAnalyses: List<LinkAnalysis>,
    val flagged: Boolean,
    val severity: ThreatSeverity,
    val reasons: List<String>,
)
