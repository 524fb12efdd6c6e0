/*
 * Turns saveUsername into a no-argument click callback by capturing all of its arguments when the
 * action is built. The trimmed and original values are fixed then, so a new action is needed when
 * they change.
 */
package ai.garmerix.guardian.verifiedcall

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Save action of the username setup card — saves the input via [saveUsername]. */
internal class UsernameSaveAction(
    private val trimmed: String,
    private val originalValue: String,
    private val context: Context,
    private val onSave: (String) -> Unit,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        saveUsername(trimmed, originalValue, context, onSave, scope, busy, error)
    }
}
