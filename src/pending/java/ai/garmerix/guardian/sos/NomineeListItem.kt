/*
 * Renders one nominee's card as a lazy list item and connects its callbacks to shared screen
 * state. Edit and remove only set target states for other UI to act on, and the consent actions
 * set a ConsentTarget tagged "accept" or "decline". Resend and retry run in coroutines on the
 * given scope. Each marks the nominee busy, clears its message, calls the acceptance API and
 * stores a result message keyed by nominee id.
 */
package ai.garmerix.guardian.sos

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lazy list item showing one nominee's card and wiring its edit, remove,
 * consent and invite actions to the screen's state.
 */
class NomineeListItem(
    private val nominee: Nominee,
    private val nomineeStatusMessage: SnapshotStateMap<String?, String?>,
    private val nomineeBusy: SnapshotStateMap<String?, Boolean>,
    private val nowMillis: MutableState<Long>,
    private val protectedUserName: MutableState<String?>,
    private val formTarget: MutableState<Nominee?>,
    private val showAddForm: MutableState<Boolean>,
    private val removeTarget: MutableState<Nominee?>,
    private val consentTarget: MutableState<ConsentTarget?>,
    private val scope: CoroutineScope,
    private val acceptanceApi: NomineeAcceptanceApi,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val nominees: MutableState<List<Nominee>>,
    private val evidence: MutableState<List<SosEvidenceEntry>>,
    private val recentAlertIds: MutableState<List<String?>>
) {

    @Composable
    fun LazyItemScope.Content() {
        // Status and busy state are looked up by this nominee's id, so one card's pending request
        // leaves the others usable. A missing busy entry counts as not busy.
        NomineeCard(nominee = nominee, nowMs = nowMillis.value, protectedUserName = protectedUserName.value, statusMessage = nomineeStatusMessage.get(nominee.id), isBusy = nomineeBusy.get(nominee.id) == true, onEditRelationship = {
            formTarget.value = nominee
            showAddForm.value = true
        }, onRemove = {
            removeTarget.value = nominee
        }, onConfirmConsent = {
            consentTarget.value = ConsentTarget(nominee, "accept")
        }, onReviewConsent = {
            consentTarget.value = ConsentTarget(nominee, "decline")
        }, onResendInvite = {
            scope.launch {
                nomineeBusy.put(nominee.id, true)
                // Clearing the old message first means the card shows no stale result while the
                // request runs.
                nomineeStatusMessage.put(nominee.id, null)
                // The when covers Success and every Error subtype, and an error's details are
                // replaced by a fixed message.
                when (acceptanceApi.resend(nominee.id, protectedUserName.value)) {
                    AcceptanceResult.Success -> nomineeStatusMessage.put(nominee.id, "Invitation sent again. They can open Garmerix Guardian and accept.")
                    is AcceptanceResult.Error -> nomineeStatusMessage.put(nominee.id, "Could not send the invite again. Run Sync from Settings, then try again.")
                }
                // Busy is reset after either outcome, so the card's actions become available
                // again.
                nomineeBusy.put(nominee.id, false)
            }
        }, onRetryInvite = {
            scope.launch {
                nomineeBusy.put(nominee.id, true)
                nomineeStatusMessage.put(nominee.id, null)
                when (acceptanceApi.retryServerRegistration(context, nominee.id)) {
                    AcceptanceResult.Success -> {
                        nomineeStatusMessage.put(nominee.id, "Server registered. Loading latest status…")
                        // Only a successful retry reloads the screen. The message set above
                        // remains, because reload is not handed the status map.
                        reload(scope, loading, loadError, context, nominees, evidence, recentAlertIds, nowMillis)
                    }
                    is AcceptanceResult.Error -> nomineeStatusMessage.put(nominee.id, "Could not contact the server. Check Guardian verification and try again.")
                }
                nomineeBusy.put(nominee.id, false)
            }
        })
    }

}
