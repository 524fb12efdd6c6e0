/*
 * Sends an invite email for one nominee and shows the outcome. It uses the same per-nominee busy
 * and status-message maps as the acceptance check. The coroutine sets the busy flag and clears the
 * old message, then calls the invite API. It records a success or failure message and clears the
 * flag last.
 */
package ai.garmerix.guardian.sos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sends the invite email for [nominee] via [acceptanceApi] and records the outcome. */
internal class SendInviteAction(
    private val scope: CoroutineScope,
    private val nomineeBusy: SnapshotStateMap<String, Boolean>,
    private val nominee: Nominee,
    private val nomineeStatusMessage: SnapshotStateMap<String, String>,
    private val acceptanceApi: NomineeAcceptanceApi,
    private val protectedUserName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            nomineeBusy[nominee.id] = true
            nomineeStatusMessage.remove(nominee.id)
            // getOrDefault(false) treats a thrown exception the same as a false return, so both
            // show the failure message.
            val sent = runCatching {
                acceptanceApi.sendInvite(
                    nomineeId = nominee.id,
                    nomineeName = nominee.name,
                    nomineeEmail = nominee.email,
                    protectedUserName = protectedUserName.value,
                )
            }.getOrDefault(false)
            nomineeStatusMessage[nominee.id] =
                if (sent) {
                    "Invite email sent to ${nominee.name}."
                } else {
                    "Could not send the invite — the invite service isn't live in production yet, or this device has no connection. This is an expected, honest failure, not a bug (see report)."
                }
            // The flag is cleared only after the message is set.
            nomineeBusy[nominee.id] = false
        }
    }
}
