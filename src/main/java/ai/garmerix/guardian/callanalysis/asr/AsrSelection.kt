package ai.garmerix.guardian.callanalysis.asr

/**
 * Snapshot of the current ASR selection — engine + model + language mode.
 * Passed into [AsrEngines.create].
 */
data class AsrSelection(
    val engine: AsrEngineId,
    val modelId: String,
    val language: AsrLanguageMode,
)
