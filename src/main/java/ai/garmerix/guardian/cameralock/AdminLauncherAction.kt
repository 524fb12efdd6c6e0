/*
 * Builds the device-admin activation request for this app's admin component and launches it
 * through a launcher the caller owns, so the outcome arrives in that launcher's result callback.
 * If the launch fails, a toast is shown instead.
 */
package ai.garmerix.guardian.cameralock

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope

/** Opens the system screen for activating device admin; shows a toast if it can't be opened. */
internal class AdminLauncherAction(
    private val scope: LazyItemScope,
    private val context: Context,
    private val adminLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : Function0<Unit> {
    override fun invoke() {
        launchDeviceAdminSettings()
    }

    fun launchDeviceAdminSettings() {
        // The extras below must be set before launch, because the system screen reads them from
        // this intent when it opens.
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        intent.putExtra(
            DevicePolicyManager.EXTRA_DEVICE_ADMIN,
            CameraLockController.adminComponentName(context),
        )
        // EXTRA_ADD_EXPLANATION is extra text the system activation screen shows the user beside
        // its prompt.
        intent.putExtra(
            DevicePolicyManager.EXTRA_ADD_EXPLANATION,
            "SafeCall Shield needs this to disable the camera during incoming calls, and to restore it again when you choose to enable it or the call ends.",
        )
        // Any exception from launch is caught, so a system screen that cannot be opened ends in a
        // short toast rather than a crash.
        runCatching { adminLauncher.launch(intent) }
            .onFailure {
                Toast
                    .makeText(
                        context,
                        "Could not open the device admin screen.",
                        Toast.LENGTH_SHORT,
                    ).show()
            }
    }
}
