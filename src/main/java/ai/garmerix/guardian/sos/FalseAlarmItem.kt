/*
 * Shows the false-alarm card as a lazy list item and runs the retraction in a coroutine on the
 * given scope. The coroutine raises the retracting flag, asks the orchestrator to retract using
 * the current time, pauses, reloads the shared screen state through reload, and then lowers the
 * flag.
 */
package ai.garmerix.guardian.sos

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lazy list item with the false-alarm card. Retracting marks the recent
 * alert as a false alarm, waits briefly, then reloads the screen's data.
 */
class FalseAlarmItem(
    private val retracting: MutableState<Boolean>,
    private val recentAlertIds: MutableState<List<String>>,
    private val scope: CoroutineScope,
    private val orchestrator: SosOrchestrator,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val context: Context,
    private val nominees: MutableState<List<Nominee>>,
    private val evidence: MutableState<List<SosEvidenceEntry>>,
    private val nowMillis: MutableState<Long>
) {

    @Composable
    fun LazyItemScope.Content() {
        // The card is only allowed to retract when recentAlertIds is non-empty, so an empty list
        // disables the action.
        FalseAlarmCard(retracting = retracting.value, canRetract = recentAlertIds.value.isNotEmpty(), onRetract = {
            scope.launch {
                retracting.value = true
                orchestrator.retractFalseAlarm(System.currentTimeMillis())
                // This fixed 1.5 second pause sits between the retraction and the reload, and the
                // retracting flag stays true throughout.
                delay(1500)
                reload(scope, loading, loadError, context, nominees, evidence, recentAlertIds, nowMillis)
                retracting.value = false
            }
        })
    }

}
