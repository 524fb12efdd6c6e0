package ai.garmerix.guardian.cameralock

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Toggle of the "protect all calls" master switch.
 *
 * Updates the screen state and persists the user-selected value.
 */
@Suppress("unused")
internal class ProtectAllCallsToggle(
    private val context: Context,
    private val protectAllCalls: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * The screen state is set before saving, so the switch and the stored value both end up as
     * checked.
     */
    override fun invoke(checked: Boolean) {
        protectAllCalls.value = checked
        CameraLockExemptionStore.setProtectAllCallsEnabled(context, checked)
    }
}
