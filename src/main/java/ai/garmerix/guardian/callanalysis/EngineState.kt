package ai.garmerix.guardian.callanalysis

import kotlin.collections.ArrayDeque

/** Mutable state of the detection algorithm, in one object. */
internal class EngineState {
    val buffer = ArrayDeque<Tok>()
    /** Evidence per concept id. */
    val evidence = HashMap<String, ConceptEvidence>()
    /** One entry per script role observed, value = the chunk index it was first observed on. */
    val roleFirstSeen = HashMap<ScamRole, Int>()
    var nextTokenIndex = 0
    var nextChunkIndex = 0
    var currentMillis = 0L
    var namedScript: ScamScript? = null
    /**
     * Peak values start at zero and LOW, so a call with no matches reports the lowest score and
     * band.
     */
    var peakScore = 0
    var peakBand: ConversationRiskEngine.RiskBand = ConversationRiskEngine.RiskBand.LOW
    var consecutiveHighTicks = 0
    /** Whether a speech report was already produced for this call. */
    var reportedSpeech = false
}
