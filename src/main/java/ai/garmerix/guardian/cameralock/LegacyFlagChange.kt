/*
 * Handles the legacy device-owner camera lock switch by setting the screen state to the new value
 * and then persisting it through CameraFeatureFlags.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import androidx.compose.runtime.MutableState

@Suppress("unused")
internal class LegacyFlagChange(
    private val context: Context,
    private val legacyFlagEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        legacyFlagEnabled.value = checked
        CameraFeatureFlags.setLegacyDeviceOwnerCameraLock(context, checked)
    }
}
