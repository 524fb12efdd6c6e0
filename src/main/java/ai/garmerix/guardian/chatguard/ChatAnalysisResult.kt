/*
 * Holds one analysed chat message: its source app, sender and time, the raw results of both
 * detectors, the extracted entities and the filtered evidence.
 */
package ai.garmerix.guardian.chatguard

import ai.garmerix.guardian.smsguard.ExtractedEntity
import ai.garmerix.guardian.smsguard.SmsCategoryResult

/**
 * ChatAnalyzer sets anyMatched to whether matchedCategories is non-empty.
 */
data class ChatAnalysisResult(
    val sourcePackage: String,
    val sourceAppLabel: String,
    val sender: String,
    val timestampMillis: Long,
    val chatCategoryResults: List<ChatCategoryResult>,
    val smsCategoryResults: List<SmsCategoryResult>,
    val entities: List<ExtractedEntity>,
    val matchedCategories: List<MatchedCategoryEvidence>,
    val anyMatched: Boolean
)
