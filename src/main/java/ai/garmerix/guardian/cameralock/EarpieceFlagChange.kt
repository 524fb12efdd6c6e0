/*
 * Handles the earpiece switch by setting the screen state first and then persisting the choice
 * through CameraFeatureFlags, so the switch follows the tap at once.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import androidx.compose.runtime.MutableState

@Suppress("unused")
internal class EarpieceFlagChange(
    private val context: Context,
    private val earpieceFlagEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        earpieceFlagEnabled.value = checked
        CameraFeatureFlags.setRouteAudioToEarpiece(context, checked)
    }
}
