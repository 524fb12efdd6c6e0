/*
 * Runs inside a coroutine, as RemoveNomineeLauncher starts it, and shares the screen's
 * MutableState objects with the reload it triggers.
 */
package ai.garmerix.guardian.sos

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Removes the nominee on IO, then clears the removal target and re-loads.
internal class RemoveNomineeRoutine(
    private val context: Context,
    private val target: Nominee,
    private val removeTarget: MutableState<Nominee?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val nominees: MutableState<List<Nominee>>,
    private val evidence: MutableState<List<SosEvidenceEntry>>,
    private val recentAlertIds: MutableState<List<String>>,
    private val nowMillis: MutableState<Long>,
) {
    suspend fun run() {
        // withContext suspends until the store removal finishes and then resumes on the caller's
        // dispatcher. If the removal throws, the target is not cleared and no reload starts.
        withContext(Dispatchers.IO) {
            RemoveNomineeOnIo(context, target).run()
        }
        removeTarget.value = null
        // The reload comes last, so it reads the store only after the removal has completed.
        reload(
            scope, loading, loadError, context, nominees,
            evidence, recentAlertIds, nowMillis,
        )
    }
}
