package ai.garmerix.guardian.verifiedcall

import androidx.compose.runtime.MutableState

/** `onValueChange` for the dev-override token field. */
internal class TokenInputChange(private val tokenInput: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Held only in state until the dev-override Save persists it.
        tokenInput.value = it
    }
}
