package ai.garmerix.guardian.cameralock

import android.content.Context
import android.widget.Toast

/**
 * Locks the camera through the legacy device-owner path when that flag is on,
 * otherwise asks for the camera to be turned off for the current call.
 */
internal class LockCameraAction(
    private val context: Context,
    private val effectiveActiveCallLabel: String?,
) : Function0<Unit> {
    override fun invoke() {
        lockCameraOrRequestOff()
    }

    fun lockCameraOrRequestOff() {
        // The flag picks the path. The device-owner lock reports whether it applied. The per-call
        // request returns nothing, so its toast only says it is starting.
        if (CameraFeatureFlags.legacyDeviceOwnerCameraLock(context)) {
            val applied = CameraLockController.armCameraProtection(context)
            Toast
                .makeText(
                    context,
                    if (applied) "Camera locked." else "Could not confirm the camera was locked.",
                    Toast.LENGTH_SHORT,
                ).show()
        } else {
            CameraToggleController.requestCameraOffForCall(context, effectiveActiveCallLabel)
            Toast.makeText(context, "Turning your camera off…", Toast.LENGTH_SHORT).show()
        }
    }
}
