package ai.garmerix.guardian.verifiedcall

import androidx.compose.runtime.MutableState

/** `onValueChange` for the dev-override URL field. */
internal class UrlInputChange(private val urlInput: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Stores the raw text; it is persisted only when dev-override Save is tapped.
        urlInput.value = it
    }
}
