/*
 * Starts a snooze for the chosen preset, refreshes the shared clock tick and then closes the
 * preset dialog flag.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.protection.ProtectionState

import android.content.Context

import androidx.compose.runtime.MutableState

class SnoozePresetAction(
    private val context: Context,
    private val preset: SnoozePreset,
    private val nowTick: MutableState<Long>,
    private val showPresetDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The preset works out its duration relative to the current time before
        // ProtectionState.snooze receives it.
        ProtectionState.snooze(context, preset.durationMsFrom(System.currentTimeMillis()))
        nowTick.value = System.currentTimeMillis()
        showPresetDialog.value = false
    }
}
