package ai.garmerix.guardian.callanalysis.asr

/**
 * Which on-device ASR engine to run. Only VOSK is implemented; selecting a
 * Sherpa engine falls back to VOSK at engine-create time.
 */
enum class AsrEngineId {
    VOSK,
    /**
     * Both Sherpa values still yield a Vosk engine from AsrEngines.create.
     */
    SHERPA_WHISPER,
    SHERPA_ZIPFORMER,
}
