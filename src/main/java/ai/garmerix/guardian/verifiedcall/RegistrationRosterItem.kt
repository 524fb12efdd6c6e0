/*
 * Renders one lazy-list item from the current repository snapshot. Each composition reads
 * state.value once and passes the registration status, error, roster and own username to
 * ContactsScreen. Its call callback is a PlaceCallAction that carries the launcher, the snapshot
 * State and the audio flag. Its open-chat callback is an OpenChatWithSetter that writes the chosen
 * target into the shared openChatWith state.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.chat.ContactsScreen
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class RegistrationRosterItem(
    private val state: State<VerifiedCallRepository.Snapshot>,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val recordAudioGranted: MutableState<Boolean>,
    private val openChatWith: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading state.value here subscribes this item to the State, so a new Snapshot recomposes
        // it.
        val s = state.value
        // onOpenChat is remembered, so one instance survives recompositions; onCall is rebuilt on
        // each one and gets the State itself, not this s.
        ContactsScreen(
            registrationState = s.registrationState,
            registrationError = s.registrationError,
            roster = s.roster,
            selfUsername = s.myUsername,
            onCall = PlaceCallAction(context, permissionLauncher, state, recordAudioGranted),
            onOpenChat = remember { OpenChatWithSetter(openChatWith) },
        )
    }

}
