package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.smsguard.EntityType
import ai.garmerix.guardian.smsguard.SmsEntityExtractor
import ai.garmerix.guardian.smsguard.SmsPatterns
import java.util.UUID

/**
 * Context-free assembly of a [PostCallReport]: runs the deterministic
 * scam-pattern detectors and entity extractor over a transcript and bundles the
 * result with the live matcher's sticky matched phrases, escalation flag, detected
 * techniques and risk state.
 */
object PostCallReportBuilder {

    /**
     * Builds the report from the live [matcher]'s state (or empty/low-risk defaults when
     * there is no matcher). [endedAtMillis] is used as given for the report's end timestamp.
     */
    fun build(
        startedAtMillis: Long,
        endedAtMillis: Long,
        transcript: String,
        matcher: LiveScamMatcher?,
        liveAnalysisRan: Boolean,
        notRunReason: String?,
        recordingFilePath: String? = null,
        recordingDurationMillis: Long? = null,
        noAudioCaptured: Boolean = false,
        audioCapturedNoSpeech: Boolean = false,
        isTest: Boolean = false,
        recognizerMode: ActiveRecognizerMode? = null,
        asrEngine: String? = null,
        asrModelId: String? = null,
        stopReason: String? = null,
    ): PostCallReport {
        // With no matcher the report shows no phrases, no escalation, no techniques, score 0, LOW
        // band and no suspected script.
        return buildFromEngineState(
            startedAtMillis = startedAtMillis,
            endedAtMillis = endedAtMillis,
            transcript = transcript,
            allMatchedPhrases = matcher?.allMatchedPhrases ?: emptyList(),
            didEscalate = matcher?.didEscalate ?: false,
            detectedTechniques = matcher?.detectedTechniques ?: emptyList(),
            riskScore = matcher?.riskScore ?: 0,
            riskBand = matcher?.riskBand ?: ConversationRiskEngine.RiskBand.LOW,
            suspectedScript = matcher?.suspectedScript,
            liveAnalysisRan = liveAnalysisRan,
            notRunReason = notRunReason,
            recordingFilePath = recordingFilePath,
            recordingDurationMillis = recordingDurationMillis,
            noAudioCaptured = noAudioCaptured,
            audioCapturedNoSpeech = audioCapturedNoSpeech,
            isTest = isTest,
            recognizerMode = recognizerMode,
            asrEngine = asrEngine,
            asrModelId = asrModelId,
            stopReason = stopReason,
        )
    }

    /**
     * Raw-state pipeline. Builds the report from live-engine state
     * (the given [allMatchedPhrases] form the sticky union).
     */
    fun buildFromEngineState(
        startedAtMillis: Long,
        endedAtMillis: Long,
        transcript: String,
        allMatchedPhrases: List<String>,
        didEscalate: Boolean,
        detectedTechniques: List<ConversationRiskEngine.TechniqueHit>,
        riskScore: Int,
        riskBand: ConversationRiskEngine.RiskBand,
        suspectedScript: ScriptSuspicion?,
        liveAnalysisRan: Boolean,
        notRunReason: String?,
        recordingFilePath: String? = null,
        recordingDurationMillis: Long? = null,
        noAudioCaptured: Boolean = false,
        audioCapturedNoSpeech: Boolean = false,
        isTest: Boolean = false,
        recognizerMode: ActiveRecognizerMode? = null,
        asrEngine: String? = null,
        asrModelId: String? = null,
        stopReason: String? = null,
    ): PostCallReport {
        // The trimmed, masked text is what gets stored, so entity and pattern offsets refer to it
        // and not to the raw transcript.
        val text = transcript.trim()
        // Full card/Aadhaar numbers are masked once here; the masked text is both stored in the
        // report and fed to the detectors and extractor below.
        val analyzedText = redactSensitiveNumbers(text)
        val patterns = SmsPatterns.detect(analyzedText)
        val entities = SmsEntityExtractor.extract(analyzedText)

        // Union the final transcript's matches with the sticky set. Also
        // mask each sticky phrase.
        val unionPhrases = (allMatchedPhrases + patterns.filter { it.matched }
            .flatMap { it.matches.map { m -> m.phrase } })
            .map { redactSensitiveNumbers(it) }
            .distinct()

        // Each call produces a fresh random id, so building twice from the same state gives two
        // distinct reports.
        return PostCallReport(
            id = UUID.randomUUID().toString(),
            startedAtMillis = startedAtMillis,
            endedAtMillis = endedAtMillis,
            transcript = analyzedText,
            categoryResults = patterns,
            entities = entities,
            matchedPhrases = unionPhrases,
            escalatedDuringCall = didEscalate,
            liveAnalysisRan = liveAnalysisRan,
            notRunReason = notRunReason,
            recordingFilePath = recordingFilePath,
            recordingDurationMillis = recordingDurationMillis,
            techniqueTimeline = detectedTechniques.map { t ->
                TechniqueTimelineEntry(
                    t.technique, t.atMillis, t.phrase, t.matchedPhrases,
                )
            },
            finalRiskScore = riskScore,
            finalRiskBand = riskBand,
            suspectedScript = suspectedScript,
            noAudioCaptured = noAudioCaptured,
            audioCapturedNoSpeech = audioCapturedNoSpeech,
            isTest = isTest,
            recognizerMode = recognizerMode,
            asrEngine = asrEngine,
            asrModelId = asrModelId,
            stopReason = stopReason,
        )
    }

    private data class Span(val start: Int, val end: Int, val replacement: String)

    // 13–19 digits with optional spaces/dashes — the payment-card pattern.
    private val CARD_NUMBER_RE = Regex("(?<!\\d)(?:\\d[\\s-]?){13,19}(?!\\d)")

    /**
     * Masks Aadhaar and full payment-card numbers in [text]. Returns [text] as-is when it is
     * blank or contains nothing to mask.
     */
    fun redactSensitiveNumbers(text: String): String =
        if (text.isBlank()) text
        else {
            // Aadhaar reuses the extractor's existing detector; its span keeps the extracted text.
            val spans = mutableListOf<Span>()
            SmsEntityExtractor.extract(text)
                .filter { it.type == EntityType.AADHAAR_LIKE }
                .forEach { spans += Span(it.start, it.end, it.text) }
            // Card numbers: 13–19 digits → masked, keeping the last four. Skip any span that
            // overlaps one already found so the redactions never overlap or double-mask.
            CARD_NUMBER_RE.findAll(text).forEach { m ->
                val digits = m.value.filter { it.isDigit() }
                // Spans are half-open [start, end). The test rejects any card match sharing at
                // least one character with an earlier span, so an Aadhaar hit always wins over a
                // card match covering the same digits.
                if (digits.length in 13..19 && spans.none { s -> s.start < m.range.last + 1 && m.range.first < s.end }) {
                    // Separators are dropped and only the last four digits survive, e.g.
                    // "4111-1111-1111-1234" becomes "•••• •••• •••• 1234". The lookarounds on the
                    // regex mean a digit run longer than 19 matches nowhere and is left as is.
                    spans += Span(m.range.first, m.range.last + 1, "•••• •••• •••• ${digits.takeLast(4)}")
                }
            }
            // Nothing to mask, so the input string itself is returned.
            if (spans.isEmpty()) text
            else {
                val sb = StringBuilder()
                var cursor = 0
                // Card spans were appended after all Aadhaar spans, so they must be sorted by
                // position before the text is stitched back together.
                for (s in spans.sortedBy { it.start }) {
                    // Aadhaar spans come straight from the extractor and may overlap each other,
                    // so any span starting inside text already replaced is skipped. This keeps the
                    // cursor moving forward only.
                    if (s.start < cursor) continue
                    sb.append(text, cursor, s.start); sb.append(s.replacement); cursor = s.end
                }
                // Copies the text after the last replaced span, or nothing if that span ends the
                // string.
                sb.append(text, cursor, text.length)
                sb.toString()
            }
        }
}
