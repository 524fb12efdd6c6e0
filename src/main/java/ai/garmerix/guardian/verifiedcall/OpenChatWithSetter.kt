/*
 * Turns a nullable-string MutableState into a callback that writes each target it receives into
 * that state.
 */
package ai.garmerix.guardian.verifiedcall

import androidx.compose.runtime.MutableState

internal class OpenChatWithSetter(private val openChatWith: MutableState<String?>) : (String) -> Unit {
    override fun invoke(target: String) {
        openChatWith.value = target
    }
}
