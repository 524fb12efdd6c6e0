package ai.garmerix.guardian.callanalysis.asr

/**
 * Performance snapshot emitted by an [AsrEngine] implementation.
 *
 * - [rtf]: real-time factor. < 1.0 = engine processes audio faster than it
 *   plays; > 1.0 = engine falling behind.
 * - [capturedSeconds]: total audio time accepted from the source.
 * - [decodedSeconds]: total audio time fully recognized.
 * - [droppedBuffers]: count of dropped audio buffers.
 * - [engine]: which engine emitted this snapshot.
 */
data class AsrPerfSnapshot(
    val engine: AsrEngineId,
    val modelId: String,
    val rtf: Double,
    val capturedSeconds: Double,
    val decodedSeconds: Double,
    val droppedBuffers: Int,
    val decodeTimeSeconds: Double,
    /** True for a whole-session summary; false for live ticks. */
    val isSessionSummary: Boolean = false,
)
