package ai.garmerix.guardian.sos

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Persist a nominee edit, then clear the form state and reload.
 *
 * The store write runs on the IO dispatcher so the UI thread isn't blocked.
 */
internal suspend fun saveNominee(
    context: Context,
    toSave: Nominee,
    formTargetState: MutableState<Nominee?>,
    showAddFormState: MutableState<Boolean>,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    loadErrorState: MutableState<String?>,
    nomineesState: MutableState<List<Nominee>>,
    evidenceState: MutableState<List<SosEvidenceEntry>>,
    recentAlertIdsState: MutableState<List<String>>,
    nowMillisState: MutableState<Long>,
) {
    // The write finishes first. If it throws, the form stays open and no reload runs.
    withContext(Dispatchers.IO) { NomineeStore.upsertNominee(context, toSave) }
    // Clearing both the target and the add flag closes whichever form was open.
    formTargetState.value = null
    showAddFormState.value = false
    // The reload starts only after the write, so it can see the saved nominee.
    reload(
        scope, loadingState, loadErrorState, context,
        nomineesState, evidenceState, recentAlertIdsState, nowMillisState,
    )
}
