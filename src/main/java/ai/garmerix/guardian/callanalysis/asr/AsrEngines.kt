/*
 * Builds an AsrEngine from an AsrSelection and always returns a VoskTranscriber, since both
 * branches construct one. The caller's callbacks are handed straight through, so the transcriber
 * reports chunks, status, perf and model switches to the caller directly.
 */
package ai.garmerix.guardian.callanalysis.asr

import ai.garmerix.guardian.callanalysis.VoskTranscriber
import android.content.Context
import android.util.Log

/**
 * Factory for [AsrEngine] instances. Picks the right impl from an
 * [AsrSelection]; Sherpa selections fall back to Vosk with the bundled
 * English (India) model.
 */
object AsrEngines {

    private const val TAG = "CallAnalysis"

    fun create(
        context: Context,
        selection: AsrSelection,
        onChunk: (text: String, isFinal: Boolean) -> Unit,
        onStatus: (connected: Boolean, message: String?) -> Unit,
        onPerf: (AsrPerfSnapshot) -> Unit = {},
        onModelSwitched: (AsrModelSpec) -> Unit = {},
    ): AsrEngine {
        Log.i(TAG, "[AsrEngines] create() engine=${selection.engine} model=${selection.modelId} " +
                "lang=${selection.language}")

        // The when has no else branch, so adding an AsrEngineId value fails to compile until it is
        // handled here.
        return when (selection.engine) {
            AsrEngineId.VOSK -> VoskTranscriber(
                context, onChunk, onStatus, onPerf, selection.modelId, onModelSwitched,
            )
            AsrEngineId.SHERPA_WHISPER, AsrEngineId.SHERPA_ZIPFORMER -> {
                Log.w(TAG, "[AsrEngines] ${selection.engine} not implemented yet \u2014 " +
                    "falling back to Vosk")
                // The selection's modelId is ignored here, and language is only ever logged, on
                // either path.
                VoskTranscriber(
                    context, onChunk, onStatus, onPerf, AsrModelRegistry.BIG_EN_IN.modelId, onModelSwitched,
                )
            }
        }
    }
}
