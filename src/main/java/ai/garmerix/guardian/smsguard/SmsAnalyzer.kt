package ai.garmerix.guardian.smsguard

import android.content.Context

/**
 * Entry point for the SMS Guardian. Orchestrates every detection step for a single message.
 *
 * [computeFlagged] sets the flag when there is at least ONE primary scam-keyword hit, at least
 * TWO secondary hits, or one secondary hit together with a risky link or a sender mismatch.
 * Each finding explains its evidence — no bare verdicts.
 */
object SmsAnalyzer {

    /**
     * Decides whether the message is worth surfacing to the user. Pure and deterministic: given
     * the same inputs, a caller can see exactly why a message was (or wasn't) flagged.
     *
     * Flags when any of the following is true:
     * - at least one PRIMARY-category keyword hit, or
     * - at least two SECONDARY-category hits, or
     * - at least one SECONDARY hit PLUS a structural risk signal (risky-domain link OR a
     *   body-vs-sender mismatch). A single soft phrase does not flag alone, but is escalated
     *   when it arrives together with concrete evidence of a risk.
     *
     * A sender mismatch on its own is NOT a flag signal here; it is still carried downstream and
     * surfaced as an explanation when the message is flagged for another reason.
     *
     * [flagged=true] is only ever produced alongside a non-empty primary/secondary finding set,
     * which is enforced here.
     */
    internal fun computeFlagged(
        matchedPrimary: List<SmsCategoryResult>,
        matchedSecondary: List<SmsCategoryResult>,
        linkRisk: Boolean,
        senderMismatch: Boolean,
    ): Boolean {
        // Sender mismatch only counts next to a secondary hit. Mismatch plus a risky link with no
        // category hit is not flagged.
        val flagged = matchedPrimary.isNotEmpty() ||
            matchedSecondary.size >= 2 ||
            (matchedSecondary.isNotEmpty() && (linkRisk || senderMismatch))
        // Every branch of the expression above needs a non-empty category list, so this holds as
        // written. A new branch that flags without a category hit would throw
        // IllegalStateException here.
        check(!flagged || matchedPrimary.isNotEmpty() || matchedSecondary.isNotEmpty()) {
            "invariant violated: flagged=true but no PRIMARY/SECONDARY category matched " +
                "(linkRisk=$linkRisk, senderMismatch=$senderMismatch) — flagged must always be " +
                "explainable by a reportable category"
        }
        return flagged
    }

    fun analyze(context: Context, sender: String, body: String, timestampMillis: Long): SmsAnalysisResult {
        val ruleset = ThreatRuleset.load(context)

        val categoryResults = SmsPatterns.detect(body)
        val entities = SmsEntityExtractor.extract(body)
        // The body is passed as well, because the mismatch compares what the body claims against
        // the sender.
        val senderSignal = SenderReputation.classify(sender, body, ruleset.knownGoodDltHeaders)

        // Analyze each URL found in the body.
        val linkFindings = entities
            .filter { it.type == EntityType.URL }
            .map { LinkAnalyzer.analyze(it.text, ruleset) }

        // Matched categories outside both sets are still returned in categories, but they never
        // flag the message or appear in the explanation.
        val matchedPrimary = categoryResults.filter { it.matched && it.category in PRIMARY_CATEGORIES }
        val matchedSecondary = categoryResults.filter { it.matched && it.category in SECONDARY_CATEGORIES }

        val hasRiskyLink = linkFindings.any { it.hasAnyFlag }
        val senderMismatch = senderSignal.bodyClaimVsSenderMismatch
        val flagged = computeFlagged(matchedPrimary, matchedSecondary, hasRiskyLink, senderMismatch)

        // Secondary hits only count (and are explained) when there are at least two of them or
        // a primary hit, risky link or sender mismatch backs them up.
        val hasSecondarySignal = matchedSecondary.size >= 2 ||
            (matchedSecondary.isNotEmpty() && (matchedPrimary.isNotEmpty() || hasRiskyLink || senderMismatch))
        // Each primary category adds one. Secondary, link and sender signals add at most one each.
        // For example, one primary hit plus a risky link gives 2, so HIGH.
        val signalCount = matchedPrimary.size + (if (hasSecondarySignal) 1 else 0) +
            (if (hasRiskyLink) 1 else 0) + (if (senderMismatch) 1 else 0)

        // The !flagged branch comes first so an unflagged message stays LOW even when signalCount
        // reaches 2, such as a risky link plus a sender mismatch with no category hit.
        val severity = when {
            !flagged -> ThreatSeverity.LOW
            signalCount >= 2 -> ThreatSeverity.HIGH
            // Reached only with signalCount 1. Two secondary hits with no primary hit and no
            // other signal give signalCount 1 and fall through to LOW.
            matchedPrimary.isNotEmpty() -> ThreatSeverity.MEDIUM
            else -> ThreatSeverity.LOW
        }

        val explanation = buildList {
            matchedPrimary.forEach { cat ->
                val evidence = cat.matches.joinToString(", ") { "\"${it.phrase}\"" }
                add("${cat.category.name.replace('_', ' ')}: matched phrase(s) $evidence")
            }
            if (hasSecondarySignal) {
                matchedSecondary.forEach { cat ->
                    val evidence = cat.matches.joinToString(", ") { "\"${it.phrase}\"" }
                    add("${cat.category.name.replace('_', ' ')}: matched phrase(s) $evidence")
                }
            }
            linkFindings.filter { it.hasAnyFlag }.forEach { link ->
                add("Link '${link.host}': ${link.notes.joinToString(" ")}")
            }
            // The note is added whenever there is a mismatch, even on an unflagged message.
            if (senderMismatch) add(senderSignal.note)
            // isEmpty() refers to the list being built, so the explanation is never empty.
            if (isEmpty()) add("No known scam patterns, links, or sender signals matched this message.")
        }

        return SmsAnalysisResult(
            sender = sender,
            timestampMillis = timestampMillis,
            categoryResults = categoryResults,
            entities = entities,
            senderSignal = senderSignal,
            linkAnalyses = linkFindings,
            flagged = flagged,
            severity = severity,
            reasons = explanation,
        )
    }
}
