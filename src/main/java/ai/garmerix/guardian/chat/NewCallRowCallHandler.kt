package ai.garmerix.guardian.chat

import androidx.compose.runtime.MutableState

/** Calls the normalized username, then clears the new-call input field. */
internal class NewCallRowCallHandler(
        private val onCall: Function1<String, Unit>,
        private val normalized: String,
        private val inputDelegate: MutableState<String>
) : Function0<Unit> {
    override operator fun invoke() {
        // Calls first, then clears. normalized is fixed at construction, so clearing the field
        // does not alter it.
        onCall.invoke(normalized)
        inputDelegate.value = ""
    }
}
