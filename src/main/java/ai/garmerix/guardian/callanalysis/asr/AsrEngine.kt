package ai.garmerix.guardian.callanalysis.asr

/**
 * Common contract over ASR engines. Lifecycle:
 *
 *   startFromMic() OR startFedMode()
 *   ...feedPcm() if fed mode...
 *   stop()
 */
interface AsrEngine {
    val spec: AsrModelSpec

    /**
     * Timestamp of the last buffer assessed as audible. Engines that don't
     * track audibility return 0.
     */
    fun lastAudibleAudioAtMillis(): Long = 0L

    fun startFromMic()
    fun startFedMode()
    /**
     * Per the lifecycle above, call only after startFedMode() and before stop(); startFromMic()
     * sessions take no fed audio.
     */
    fun feedPcm(samples: ShortArray, len: Int)
    fun stop()

    /**
     * Switch to a different model. Returns true if the swap was accepted,
     * false otherwise. Base impl rejects.
     */
    fun switchModel(modelId: String): Boolean = false
}
