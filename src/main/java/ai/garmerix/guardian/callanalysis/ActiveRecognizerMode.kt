/*
 * Declares a closed set of five recognizer mode constants.
 */
package ai.garmerix.guardian.callanalysis

enum class ActiveRecognizerMode {
    ON_DEVICE, ONLINE, OFFLINE_VOSK, OFFLINE_SHERPA_WHISPER, OFFLINE_SHERPA_ZIPFORMER
}
