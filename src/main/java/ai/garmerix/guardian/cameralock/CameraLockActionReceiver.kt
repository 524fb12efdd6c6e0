/*
 * Handles the "Enable my camera" notification action. When the legacy device-owner flag is on, it
 * restores the camera through CameraLockController; then it records the caller label as trusted,
 * dismisses the notification and posts a trusted-caller notice.
 */
package ai.garmerix.guardian.cameralock

import ai.garmerix.guardian.notify.GarmerixNotifier
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat

class CameraLockActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_ENABLE_CAMERA) return
        val appContext = context.applicationContext
        val label = intent.getStringExtra("ai.garmerix.guardian.cameralock.extra.CALLER_LABEL")
        // With the flag off there is nothing to restore, so restored is simply true and only
        // appears in the log.
        val restored = if (CameraFeatureFlags.legacyDeviceOwnerCameraLock(appContext)) {
            CameraLockController.restoreFromNotificationAction(appContext)
        } else {
            true
        }
        val bypassRecorded = CameraLockController.trustCaller(appContext, label, "notification-trust")
        Log.i(
            "CameraLock",
            "notification action 'Enable my camera' -> restore ok=$restored bypassRecorded=$bypassRecorded label=$label",
        )
        // runCatching keeps a failed cancel from skipping the trusted notice below.
        runCatching { NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID) }
        GarmerixNotifier.callerTrusted(appContext, label)
    }

    companion object {
        const val ACTION_ENABLE_CAMERA = "ai.garmerix.guardian.cameralock.action.ENABLE_CAMERA_FROM_NOTIFICATION"
        /**
         * cancel only removes a notification posted under this same id.
         */
        const val NOTIFICATION_ID = 1004
    }
}
