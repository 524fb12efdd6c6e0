package ai.garmerix.guardian.callanalysis.asr

/**
 * Static metadata about an ASR model.
 */
data class AsrModelSpec(
    val engine: AsrEngineId,
    val modelId: String,
    val displayName: String,
    val languages: Set<AsrLanguageMode>,
    val approxDiskBytes: Long,
    val bundledInAssets: Boolean,
    /** Files we expect to find under the model directory. */
    val integrityFiles: List<String> = emptyList(),
)
