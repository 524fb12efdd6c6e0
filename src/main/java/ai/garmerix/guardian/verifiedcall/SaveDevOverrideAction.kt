package ai.garmerix.guardian.verifiedcall

import android.content.Context
import androidx.compose.runtime.MutableState

/** `onClick` of Save in the dev-override dialog — persists the override config and re-registers. */
internal class SaveDevOverrideAction(
    private val context: Context,
    private val urlInput: MutableState<String>,
    private val tokenInput: MutableState<String>,
    private val showDevOverride: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Saves both fields as typed; the dialog closes however registration turns out.
        GarmerixCallConfig.setDevOverrideUrl(context, urlInput.value)
        GarmerixCallConfig.setDevOverrideToken(context, tokenInput.value)
        // Runs after both values are written, so it follows the new config being stored.
        ensureRegistered(context)
        showDevOverride.value = false
    }
}
