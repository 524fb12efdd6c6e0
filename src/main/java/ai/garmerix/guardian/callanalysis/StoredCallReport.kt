package ai.garmerix.guardian.callanalysis

/**
 * Fields from techniqueTimeline onward have defaults, so a report built without them gets an empty
 * timeline, score 0, band "LOW", no script, confidence 0 and every flag false. Band, engine, mode
 * and stop reason are plain strings, and equality and copy() cover every field, including the
 * lists.
 */
data class StoredCallReport(
    val id: String,
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val transcript: String,
    val matchedCategories: List<StoredCategoryHit>,
    val totalCategoriesChecked: Int,
    val entities: List<StoredEntity>,
    val matchedPhrases: List<String>,
    val escalatedDuringCall: Boolean,
    val liveAnalysisRan: Boolean,
    val notRunReason: String?,
    val recordingFilePath: String?,
    val recordingDurationMillis: Long?,
    // Timeline of technique hits + final scoring fields.
    // Defaulted to an empty timeline and LOW band.
    val techniqueTimeline: List<StoredTechniqueHit> = emptyList(),
    val finalRiskScore: Int = 0,
    val finalRiskBand: String = "LOW",
    val suspectedScriptDisplayName: String? = null,
    val suspectedScriptConfidence: Float = 0f,
    // Distinguish "we got no audio at all" from "we got
    // audio but ASR produced no words".
    val noAudioCaptured: Boolean = false,
    val audioCapturedNoSpeech: Boolean = false,
    // Distinguish a synthetic test report from a real call.
    val isTest: Boolean = false,
    // Which recognizer was wired up when this report was persisted.
    // Null when unknown.
    val recognizerMode: String? = null,
    // Which specific engine ran for the live track at the moment the
    // report was stopped.
    val asrEngine: String? = null,
    // Which model produced the transcript.
    val asrModelId: String? = null,
    // Reason the call ended.
    val stopReason: String? = null,
)
