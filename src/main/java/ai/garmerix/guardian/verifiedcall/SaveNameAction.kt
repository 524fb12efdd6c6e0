/*
 * Starts an asynchronous username change and reports the result through shared dialog state. Each
 * call sets busy, clears any earlier error, then launches a coroutine that asks UsernameApi for
 * the update. On success it stores the returned name, copies it into VerifiedCallRepository,
 * refreshes registration and closes the dialog. Each handled failure clears busy and sets a
 * message but leaves the dialog open.
 */
package ai.garmerix.guardian.verifiedcall

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** `onClick` of Save in the change-name dialog — saves the name via the username API. */
internal class SaveNameAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val context: Context,
    private val trimmed: String,
    private val showChangeName: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The busy check drops repeated taps while a request is running.
        if (busy.value) return
        error.value = null
        busy.value = true
        scope.launch {
            val result = UsernameApi.update(context, trimmed)
            if (result is UsernameApi.UsernameChangeResult.Success) {
                UsernameStore.set(context, result.callUsername)
                VerifiedCallRepository.update { it.copy(myUsername = result.callUsername) }
                ensureRegistered(context)
                busy.value = false
                showChangeName.value = false
            } else if (result == UsernameApi.UsernameChangeResult.Taken) {
                busy.value = false
                error.value = "That name is already taken."
            } else if (result == UsernameApi.UsernameChangeResult.NotSignedIn) {
                busy.value = false
                error.value = "You're signed out. Please log in again to change your name."
            } else if (result == UsernameApi.UsernameChangeResult.Invalid || result == UsernameApi.UsernameChangeResult.Unavailable) {
                // Invalid and Unavailable share one generic retry message.
                busy.value = false
                error.value = "Could not save your name. Please try again."
            }
        }
    }
}
