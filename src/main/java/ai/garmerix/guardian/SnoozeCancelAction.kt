/*
 * Cancels the active snooze through ProtectionState and then refreshes the shared clock tick.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.protection.ProtectionState

import android.content.Context

import androidx.compose.runtime.MutableState

class SnoozeCancelAction(
    private val context: Context,
    private val nowTick: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        ProtectionState.cancelSnooze(context)
        // Updating nowTick after the cancel lets Compose readers recompose against the new state.
        nowTick.value = System.currentTimeMillis()
    }
}
