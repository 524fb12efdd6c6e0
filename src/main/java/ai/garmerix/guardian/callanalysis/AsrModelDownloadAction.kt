/*
 * A no-argument callback that starts the ModelDownloadManager download of one ASR model, chosen by
 * its model id. It uses the context it holds.
 */
package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.callanalysis.asr.AsrModelSpec
import ai.garmerix.guardian.callanalysis.asr.ModelDownloadManager

import android.content.Context

@Suppress("FunctionName")
internal class AsrModelDownloadAction(
    private val context: Context,
    private val modelSpec: AsrModelSpec
) : () -> Unit {
    override fun invoke() {
        ModelDownloadManager.start(context, modelSpec.modelId)
    }
}
