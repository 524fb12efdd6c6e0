package ai.garmerix.guardian.verifiedcall

import androidx.compose.runtime.MutableState

/** `onValueChange` for the name field — lowercases, strips whitespace and caps at 20 characters. */
internal class NewNameChange(private val newName: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        // Whitespace is removed before take(20), so spaces never count toward the limit.
        newName.value = text.lowercase().filterNot { it.isWhitespace() }.take(20)
    }
}
