/*
 * A no-argument callback that asks ModelDownloadManager to cancel the download of one ASR model,
 * chosen by its model id.
 */
package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.callanalysis.asr.AsrModelSpec
import ai.garmerix.guardian.callanalysis.asr.ModelDownloadManager

@Suppress("FunctionName")
internal class AsrModelCancelAction(
    private val modelSpec: AsrModelSpec
) : () -> Unit {
    override fun invoke() {
        ModelDownloadManager.cancel(modelSpec.modelId)
    }
}
