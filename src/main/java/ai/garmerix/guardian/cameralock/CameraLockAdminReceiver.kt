package ai.garmerix.guardian.cameralock

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/** Camera Lock's device admin (policy `disable-camera`); deactivating it gives the camera back. */
class CameraLockAdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        CameraLockController.refreshAdminState(context)
    }

    override fun onDisabled(context: Context, intent: Intent) {
        CameraLockController.restoreOnAdminDisabled(context)
    }
}
