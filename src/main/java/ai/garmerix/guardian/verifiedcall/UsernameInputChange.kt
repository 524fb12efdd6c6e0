package ai.garmerix.guardian.verifiedcall

import androidx.compose.runtime.MutableState

/** `onValueChange` for the username field — lowercases, strips whitespace and caps at 20 characters. */
internal class UsernameInputChange(private val input: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Example: "Ravi Kumar" becomes "ravikumar"; same rules as the change-name field.
        input.value = it.lowercase().filterNot { c -> c.isWhitespace() }.take(20)
    }
}
