/*
 * A callback that saves the mic probe diagnostic on/off flag through CallAnalysisRepository, using
 * the context it holds.
 */
package ai.garmerix.guardian.callanalysis

import android.content.Context

@Suppress("FunctionName")
internal class SetMicProbeDiagnosticAction(
    private val context: Context
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        CallAnalysisRepository.setMicProbeDiagnosticEnabled(context, it)
    }
}
