package ai.garmerix.guardian.chat

import androidx.compose.runtime.MutableState

/** Stores the text typed into the new-call input field. */
internal class NewCallRowInputHandler(private val inputDelegate: MutableState<String>) :
        Function1<String, Unit> {
    override operator fun invoke(it: String) {
        // Stores the raw text on every change, with no trimming or normalizing.
        inputDelegate.value = it
    }
}
