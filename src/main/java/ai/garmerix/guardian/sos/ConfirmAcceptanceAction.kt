/*
 * Checks whether one nominee has accepted and shows the result, running the work in a coroutine on
 * the given scope. Busy flags and status messages sit in maps keyed by nominee id, so each
 * nominee's row keeps its own state. The coroutine sets the busy flag, clears any old message,
 * asks the acceptance API, then either saves the acceptance time and reloads the screen state or
 * posts a "not yet" message. The busy flag is cleared last, after the outcome is recorded.
 */
package ai.garmerix.guardian.sos

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks [acceptanceApi] whether [nominee] has accepted. If an acceptance timestamp comes
 * back, stores it via [NomineeStore.upsertNominee] and reloads the screen.
 */
internal class ConfirmAcceptanceAction(
    private val scope: CoroutineScope,
    private val nomineeBusy: SnapshotStateMap<String, Boolean>,
    private val nominee: Nominee,
    private val nomineeStatusMessage: SnapshotStateMap<String, String>,
    private val acceptanceApi: NomineeAcceptanceApi,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val nominees: MutableState<List<Nominee>>,
    private val evidence: MutableState<List<SosEvidenceEntry>>,
    private val recentAlertIds: MutableState<List<String>>,
    private val nowMillis: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            nomineeBusy[nominee.id] = true
            nomineeStatusMessage.remove(nominee.id)
            // runCatching turns any exception from the check into null, so a failed request takes
            // the same branch as a nominee who has not accepted.
            val acceptedAt = runCatching { acceptanceApi.checkAccepted(nominee.id) }.getOrNull()
            if (acceptedAt != null) {
                // The store write runs on the IO dispatcher, and the coroutine waits for it before
                // the message and reload steps run.
                withContext(Dispatchers.IO) {
                    // Copies the nominee with only nomineeAcceptedAtMillis changed; every other field is kept
                    // as shown.
                    NomineeStore.upsertNominee(
                        context,
                        nominee.copy(
                            nomineeAcceptedAtMillis = acceptedAt,
                        ),
                    )
                }
                nomineeStatusMessage[nominee.id] = "${nominee.name} has accepted."
                // The reload starts only after the store write returns, and it gets the same scope
                // and screen state holders this action was built with.
                reload(
                    scope = scope,
                    loading = loading,
                    loadError = loadError,
                    context = context,
                    nominees = nominees,
                    evidence = evidence,
                    recentAlertIds = recentAlertIds,
                    nowMillis = nowMillis,
                )
            } else {
                // This message covers both a null answer and a caught exception.
                nomineeStatusMessage[nominee.id] =
                    "No confirmation yet — either ${nominee.name} hasn't accepted, or the status service isn't live in production yet."
            }
            // This line runs after either branch, so the flag set at the start is cleared in both
            // cases.
            nomineeBusy[nominee.id] = false
        }
    }
}
