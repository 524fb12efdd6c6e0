/*
 * Turns the removal of one nominee into a tap callback. Invoking it starts a coroutine in the
 * given scope that runs RemoveNomineeRoutine. The target is fixed at construction, and the same
 * scope is handed to the routine so its reload uses it too.
 */
package ai.garmerix.guardian.sos

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Launches the nominee removal on the screen scope.
internal class RemoveNomineeLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val target: Nominee,
    private val removeTarget: MutableState<Nominee?>,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val nominees: MutableState<List<Nominee>>,
    private val evidence: MutableState<List<SosEvidenceEntry>>,
    private val recentAlertIds: MutableState<List<String>>,
    private val nowMillis: MutableState<Long>,
) : () -> Unit {
    /**
     * Returns at once; the store removal, the clearing of the target and the reload all happen
     * later in the launched coroutine.
     */
    override fun invoke() {
        scope.launch {
            RemoveNomineeRoutine(
                context,
                target,
                removeTarget,
                scope,
                loading,
                loadError,
                nominees,
                evidence,
                recentAlertIds,
                nowMillis,
            ).run()
        }
    }
}
