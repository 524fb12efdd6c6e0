/*
 * A callback that saves the chosen recognition language option through CallAnalysisRepository,
 * using the context it holds.
 */
package ai.garmerix.guardian.callanalysis

import android.content.Context

@Suppress("FunctionName")
internal class SetLanguageOptionAction(
    private val context: Context
) : (RecognitionLanguageOption) -> Unit {
    override fun invoke(it: RecognitionLanguageOption) {
        CallAnalysisRepository.setLanguageOption(context, it)
    }
}
