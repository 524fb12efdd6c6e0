/*
 * Passes each toggle value, along with the held context, to the repository's auto-speaker setter.
 */
package ai.garmerix.guardian.callanalysis

import android.content.Context

internal class AutoSpeakerToggleHandler(private val context: Context) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        CallAnalysisRepository.setAutoSpeakerEnabled(context, enabled)
    }
}
