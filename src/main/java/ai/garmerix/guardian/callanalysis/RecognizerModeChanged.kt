package ai.garmerix.guardian.callanalysis

/**
 * Records the recognizer mode actually in use (on-device vs. online) both as the Test Mode
 * session's mode and as the repository's active recognizer mode.
 */
internal object RecognizerModeChanged : (Boolean) -> Unit {
    override operator fun invoke(onDevice: Boolean) {
        val mode = if (onDevice) {
            ActiveRecognizerMode.ON_DEVICE
        } else {
            ActiveRecognizerMode.ONLINE
        }
        // This overwrites the OFFLINE_VOSK mode set in start(), so the saved report records the
        // last mode reported here.
        TestModeSession.sessionRecognizerMode = mode
        CallAnalysisRepository.setActiveRecognizerMode(mode)
    }
}
