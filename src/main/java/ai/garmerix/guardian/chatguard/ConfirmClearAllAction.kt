/*
 * Clears every stored flagged chat through the repository, then lowers the confirmation flag.
 */
package ai.garmerix.guardian.chatguard

import android.content.Context
import androidx.compose.runtime.MutableState

private class ConfirmClearAllAction(
    private val context: Context,
    private val confirmClearAll: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        ChatGuardRepository.clearAll(context)
        // Runs only after clearAll returns, so if it throws, the flag stays true.
        confirmClearAll.value = false
    }
}
