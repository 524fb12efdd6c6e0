/*
 * Clears all stored analyses through the repository, then sets the confirmation flag false to
 * close the prompt.
 */
package ai.garmerix.guardian.callanalysis

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ClearAllAction(
    private val context: Context,
    private val confirmClearAll: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        CallAnalysisRepository.clearAll(context)
        confirmClearAll.value = false
    }
}
