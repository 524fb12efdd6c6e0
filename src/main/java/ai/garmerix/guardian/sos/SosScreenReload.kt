/*
 * Reads nominees, evidence entries and recent alert ids from their stores and publishes them into
 * Compose state. reloadSosScreen launches a coroutine in the given scope and runs
 * loadSosScreenState on Dispatchers.IO. It then writes the results back on the scope's own
 * dispatcher, with loading and loadError set around the attempt.
 */
package ai.garmerix.guardian.sos

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The three reads run one after another, and if any throws no Triple is returned.
 */
internal suspend fun loadSosScreenState(
    context: Context,
): Triple<List<Nominee>, List<SosEvidenceEntry>, List<String>> {
    val noms = NomineeStore.getNominees(context)
    val ents = SosEvidenceStore.getEntries(context)
    val ids = SosFireStateStore.getRecentAlertIds(context)
    return Triple(noms, ents, ids)
}

/** Reloads nominees, evidence and recent alert ids off the main thread into the screen state. */
internal fun reloadSosScreen(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    context: Context,
    nominees: MutableState<List<Nominee>>,
    evidence: MutableState<List<SosEvidenceEntry>>,
    recentAlertIds: MutableState<List<String>>,
    nowMillis: MutableState<Long>,
) {
    scope.launch {
        // The flag is raised and any old error cleared before the IO switch, so the screen does
        // not show a stale error during the new load.
        loading.value = true
        loadError.value = null
        try {
            val (noms, ents, ids) = withContext(Dispatchers.IO) { loadSosScreenState(context) }
            nominees.value = noms
            evidence.value = ents
            recentAlertIds.value = ids
            // nowMillis is stamped only after a successful load, so on failure it keeps the time
            // of the last good load.
            nowMillis.value = System.currentTimeMillis()
        } catch (e: Exception) {
            // On failure nominees, evidence and ids keep their previous values. When the exception
            // has a null message, its toString is shown instead.
            loadError.value = e.message ?: e.toString()
        } finally {
            // finally clears loading on both success and failure.
            loading.value = false
        }
    }
}
