package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.smsguard.ExtractedEntity
import ai.garmerix.guardian.smsguard.SmsCategoryResult

/**
 * Structured post-call report. Holds only the recording file path,
 * never the audio itself.
 */
data class PostCallReport(
    val id: String,
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val transcript: String,
    val categoryResults: List<SmsCategoryResult>,
    val entities: List<ExtractedEntity>,
    val matchedPhrases: List<String>,
    val escalatedDuringCall: Boolean,
    val liveAnalysisRan: Boolean,
    val notRunReason: String?,
    val recordingFilePath: String?,
    val recordingDurationMillis: Long?,
    // ── risk / technique / script / capture state ──
    /** Timeline of technique markers. Always present (possibly empty);
     *  never null. */
    val techniqueTimeline: List<TechniqueTimelineEntry> = emptyList(),
    /** Numeric risk score at the end of the call. */
    val finalRiskScore: Int = 0,
    /** Risk band at the end of the call. */
    val finalRiskBand: ConversationRiskEngine.RiskBand = ConversationRiskEngine.RiskBand.LOW,
    /** Suspected script match if any (null otherwise). */
    val suspectedScript: ScriptSuspicion? = null,
    /** True when no call audio was captured. */
    val noAudioCaptured: Boolean = false,
    /** True when audio was captured but no transcript was produced. */
    val audioCapturedNoSpeech: Boolean = false,
    /** Marks reports produced by a test call. */
    val isTest: Boolean = false,
    /** Recognizer mode in use, if known. */
    val recognizerMode: ActiveRecognizerMode? = null,
    /** Name of the ASR engine that produced the transcript, or null if
     *  no engine ran. */
    val asrEngine: String? = null,
    /** Identifier of the ASR model used, or null when no engine ran. */
    val asrModelId: String? = null,
    /** Reason the live transcription stopped, or null. */
    val stopReason: String? = null
)
