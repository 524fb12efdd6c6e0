/*
 * Wraps opening the system notification listener settings as a no-argument function for use as a
 * card's click handler. The result returns through the launcher the caller registered.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope

/** Opens the notification listener settings; shows a toast if they can't be opened. */
internal class NotificationSettingsAction(
    private val scope: LazyItemScope,
    private val notificationSettingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
) : Function0<Unit> {
    /**
     * Delegates to the named method, so callers can use either form.
     */
    override fun invoke() {
        launchNotificationSettings()
    }

    fun launchNotificationSettings() {
        // runCatching catches exceptions from launch, such as ActivityNotFoundException when no
        // screen handles this settings action, and shows a short toast rather than crashing.
        runCatching { notificationSettingsLauncher.launch(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
            .onFailure {
                Toast
                    .makeText(
                        context,
                        "Could not open notification access settings.",
                        Toast.LENGTH_SHORT,
                    ).show()
            }
    }
}
