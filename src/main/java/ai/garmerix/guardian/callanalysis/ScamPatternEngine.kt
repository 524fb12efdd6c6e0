/*
 * Scores a conversation's RoleState against a fixed list of role-based rules and returns a
 * PatternVerdict. evaluate first requires some extraction role, then runs every rule in
 * SCAM_GRAMMAR, sums the bonuses of the rules that match and collects their ids and explanations
 * in list order. The six categorical rules carry a 0.0 bonus and only set the flag. The four
 * scoring rules add 18, 12, 10 and 14, so the bonus ranges from 0 to 54. The rules hold no state,
 * so evaluate can be called in any order and as often as needed.
 */
package ai.garmerix.guardian.callanalysis

/**
 * Matches a [RoleState] against the scam grammar and produces a bonus, a categorical flag and the
 * ids and explanations of the rules that matched.
 */
object ScamPatternEngine {

    /**
     * While this is true, any state marked as reported speech gets a false categorical flag, but
     * its bonus, ids and explanations are still returned.
     */
    private const val REPORTED_SPEECH_BLOCKS_CATEGORICAL = true

    /**
     * Each rule predicate tests roles, their order, repetition or speech attribution only.
     * The rules are not "these words appeared". They are the grammar of deception.
     */
    val SCAM_GRAMMAR: List<PatternRule> = listOf(
        // ── Categorical core ──────────────────────────────────────────────────────────────
        PatternRule(
            id = "ADVANCE_FEE_INVARIANT",
            explanation = "The caller promises you money and asks you to pay first. Nobody who genuinely owes you money charges you to release it.",
            categorical = true,
            bonus = 0.0,
            matches = {
                it.has(ScamRole.GREED) && it.has(ScamRole.EXTRACTION_MONEY)
            },
        ),
        PatternRule(
            id = "COERCED_EXTRACTION",
            explanation = "The caller threatens you with a penalty and then demands money, a secret code, or access to your phone in the same breath.",
            categorical = true,
            bonus = 0.0,
            matches = { it.has(ScamRole.FEAR) && it.hasExtraction() },
        ),
        PatternRule(
            id = "IMPERSONATED_CREDENTIAL_HARVEST",
            explanation = "The caller claims to be from a bank, the police or a telecom operator and is asking for a code or PIN. Real institutions never ask for these.",
            categorical = true,
            bonus = 0.0,
            matches = {
                it.has(ScamRole.IDENTITY) && it.has(ScamRole.EXTRACTION_CREDENTIAL)
            },
        ),
        PatternRule(
            id = "REMOTE_TAKEOVER",
            explanation = "The caller wants to install software or take control of your phone or computer to 'fix' a problem they told you about.",
            categorical = true,
            bonus = 0.0,
            matches = {
                it.has(ScamRole.EXTRACTION_DEVICE) &&
                    (it.hasAny(ScamRole.SETUP) || it.hasAny(ScamRole.LURE))
            },
        ),
        PatternRule(
            id = "ISOLATED_EXTRACTION",
            explanation = "The caller is telling you to keep this call secret or to stay on the line, while asking you to pay or share something.",
            categorical = true,
            bonus = 0.0,
            matches = { it.has(ScamRole.CONTROL) && it.hasExtraction() },
        ),
        PatternRule(
            id = "COMPLETE_SCAM_GRAMMAR",
            explanation = "This call has the complete shape of a scam: a made-up reason, pressure to feel afraid or excited, and then a demand.",
            categorical = true,
            bonus = 0.0,
            matches = {
                it.hasAny(ScamRole.SETUP) && it.hasAny(ScamRole.LURE) && it.hasExtraction()
            },
        ),

        // ── Scoring rules: add a bonus, never categorical ─────────────────────────────────
        PatternRule(
            id = "ROLE_BREADTH",
            explanation = "Several different manipulation techniques are being used together.",
            categorical = false,
            bonus = 18.0,
            matches = { it.established.size >= 4 },
        ),
        PatternRule(
            id = "ESCALATION_ARC",
            explanation = "The call moved from an explanation, to pressure, to a demand \u2014 the order a scam script follows.",
            categorical = false,
            bonus = 12.0,
            matches = {
                val setup = it.earliest(ScamRole.SETUP)
                val lure = it.earliest(ScamRole.LURE)
                val ask = it.earliest(ScamRole.EXTRACTION)
                setup != null && lure != null && ask != null && setup <= lure && lure <= ask
            },
        ),
        PatternRule(
            id = "PRESSURED_DEMAND",
            explanation = "The demand is being repeated and rushed \u2014 a pressure tactic.",
            categorical = false,
            bonus = 10.0,
            matches = {
                it.hasExtraction() && (it.has(ScamRole.URGENCY) || it.repeatedExtraction)
            },
        ),
        PatternRule(
            id = "MULTI_CURRENCY_EXTRACTION",
            explanation = "The caller is asking for more than one thing \u2014 money, a code, or access to your device.",
            categorical = false,
            bonus = 14.0,
            matches = { state ->
                ScamRole.EXTRACTION.count { it in state.established } >= 2
            },
        ),
    )

    /** No rule applies unless something is being extracted. */
    private fun precisionInvariantsHold(state: RoleState): Boolean = state.hasExtraction()

    /**
     * Example: PRETEXT at turn 0, FEAR at 1, EXTRACTION_MONEY at 2, plus URGENCY, gives four
     * roles. That matches COERCED_EXTRACTION, COMPLETE_SCAM_GRAMMAR, ROLE_BREADTH, ESCALATION_ARC
     * (0 ≤ 1 ≤ 2) and PRESSURED_DEMAND, for a bonus of 18 + 12 + 10 = 40, and the result is
     * categorical unless reportedSpeech is set.
     */
    fun evaluate(state: RoleState): PatternVerdict {
        // ROLE_BREADTH does not test for extraction itself, so this gate is what stops four roles
        // such as IDENTITY, PRETEXT, FEAR and GREED from scoring on their own.
        if (!precisionInvariantsHold(state)) {
            // The arguments are positional: bonus, categorical flag, rule ids, explanations.
            return PatternVerdict(0.0, false, emptyList(), emptyList())
        }

        // Every rule is tested, with no short-circuit after a categorical hit, so the bonus always
        // includes all matching scoring rules.
        val matched = SCAM_GRAMMAR.filter { it.matches(state) }
        // This happens when extraction is present but nothing around it is, for example
        // EXTRACTION_MONEY alone with no other role or urgency.
        if (matched.isEmpty()) {
            return PatternVerdict(0.0, false, emptyList(), emptyList())
        }
        // A categorical match does not count when the demand was only reported, not made.
        val categorical = matched.any { it.categorical } &&
            !(REPORTED_SPEECH_BLOCKS_CATEGORICAL && state.reportedSpeech)
        // The id and explanation lists are built from the same matched list, so their entries line
        // up by index.
        return PatternVerdict(
            matched.sumOf { it.bonus },
            categorical,
            matched.map { it.id },
            matched.map { it.explanation },
        )
    }
}
