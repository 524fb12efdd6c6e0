/*
 * Scores one chat message by running the chat detector, the shared SMS detector and entity
 * extraction on the same text, then merges the matched categories into evidence records. Chat and
 * primary SMS matches always count, secondary SMS matches count only under the signal rule, and
 * the merged evidence decides anyMatched.
 */
package ai.garmerix.guardian.chatguard

import ai.garmerix.guardian.smsguard.PRIMARY_CATEGORIES
import ai.garmerix.guardian.smsguard.SECONDARY_CATEGORIES
import ai.garmerix.guardian.smsguard.SmsEntityExtractor
import ai.garmerix.guardian.smsguard.SmsPatterns

object ChatAnalyzer {

    /** Runs the chat patterns plus the shared SMS patterns and entity extractor on chat text. */
    fun analyze(
        sourcePackage: String,
        sourceAppLabel: String,
        sender: String,
        text: String,
        timestampMillis: Long
    ): ChatAnalysisResult {

        // Both detectors see the full text independently, and their complete lists, including
        // unmatched categories, are kept on the returned result.
        val chatCategoryResults = ChatPatterns.detect(text)
        val smsCategoryResults = SmsPatterns.detect(text)

        val entities = SmsEntityExtractor.extract(text)

        // --- Match/abstain logic ---
        // Secondary SMS categories only count when two of them match, or one matches
        // alongside a chat or primary SMS category.
        val chatMatched = chatCategoryResults.filter { it.matched }
        // A matched SMS category in neither PRIMARY_CATEGORIES nor SECONDARY_CATEGORIES never
        // reaches the evidence, though it stays in smsCategoryResults.
        val matchedPrimary = smsCategoryResults.filter { it.matched && it.category in PRIMARY_CATEGORIES }
        val matchedSecondary = smsCategoryResults.filter { it.matched && it.category in SECONDARY_CATEGORIES }

        val chatCluster = chatMatched.isNotEmpty()
        val hasPrimary = matchedPrimary.isNotEmpty()
        // Example: one secondary match alone gives false; one secondary match plus any chat match
        // gives true; two secondary matches alone give true.
        val hasSecondarySignal = matchedSecondary.size >= 2 || (matchedSecondary.isNotEmpty() && (chatCluster || hasPrimary))

        // Evidence is ordered as chat, then primary SMS, then secondary SMS. Phrases are
        // deduplicated within each category but not across categories.
        val matchedEvidence = buildList {
            chatMatched.forEach { cat ->
                add(
                    MatchedCategoryEvidence(
                        categoryName = cat.category.name,
                        source = "chat",
                        matchedPhrases = cat.matches.map { it.phrase }.distinct(),
                        explanation = cat.explanation,
                        genuineContrast = cat.genuineContrast
                    )
                )
            }
            matchedPrimary.forEach { cat ->
                add(
                    MatchedCategoryEvidence(
                        categoryName = cat.category.name,
                        source = "sms-shared",
                        matchedPhrases = cat.matches.map { it.phrase }.distinct(),
                        explanation = cat.explanation,
                        genuineContrast = null
                    )
                )
            }
            // Without the signal, every secondary match is dropped, so a message whose only hit is
            // one secondary category ends with anyMatched false.
            if (hasSecondarySignal) {
                matchedSecondary.forEach { cat ->
                    add(
                        MatchedCategoryEvidence(
                            categoryName = cat.category.name,
                            source = "sms-shared",
                            matchedPhrases = cat.matches.map { it.phrase }.distinct(),
                            explanation = cat.explanation,
                            genuineContrast = null
                        )
                    )
                }
            }
        }

        // anyMatched comes from the filtered evidence, not from the raw lists, so it follows the
        // abstain rule.
        return ChatAnalysisResult(
            sourcePackage = sourcePackage,
            sourceAppLabel = sourceAppLabel,
            sender = sender,
            timestampMillis = timestampMillis,
            chatCategoryResults = chatCategoryResults,
            smsCategoryResults = smsCategoryResults,
            entities = entities,
            matchedCategories = matchedEvidence,
            anyMatched = matchedEvidence.isNotEmpty()
        )
    }
}
