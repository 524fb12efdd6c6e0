/*
 * A callback that takes a model id and saves it as the selected ASR model through AsrSettings,
 * using the context it holds.
 */
package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.callanalysis.asr.AsrSettings

import android.content.Context

@Suppress("FunctionName")
internal class SetAsrModelAction(
    private val context: Context
) : (String) -> Unit {
    override fun invoke(it: String) {
        AsrSettings.setSelectedModelId(context, it)
    }
}
