package ai.garmerix.guardian.sos

/**
 * One evidence record — the redacted decision of one firing.
 *
 *  - [matchedConditions] — the trigger conditions that matched,
 *  - [isolationConcepts] — isolation concept names,
 *  - [smsCategories] — redacted SMS category labels,
 *  - [blockedByVetoes] — the vetoes that blocked this firing,
 *  - [outcome] — what finally happened,
 *  - [note] — a free-text note.
 */
data class SosEvidenceEntry(
    val firedAtMillis: Long,
    val matchedConditions: Set<SosTriggerCondition>,
    val isolationConcepts: Set<String>,
    val smsCategories: Set<String>,
    val blockedByVetoes: Set<SosVeto>,
    val outcome: SosEvidenceOutcome,
    val note: String
)
