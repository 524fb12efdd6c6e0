/*
 * Each call creates a new observable Boolean state starting at false; callers share one only by
 * keeping it.
 */
package ai.garmerix.guardian.callanalysis

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object HistoryExpandedInitializer : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(
            value = false
        )
    }
}
