/*
 * Ties one model spec to a shared selection callback, so calling it passes that spec's model id to
 * onSelect.
 */
package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.callanalysis.asr.AsrModelSpec

@Suppress("FunctionName")
internal class AsrModelSelectAction(
    private val onSelect: (String) -> Unit,
    private val modelSpec: AsrModelSpec
) : () -> Unit {
    override fun invoke() = onSelect(modelSpec.modelId)
}
