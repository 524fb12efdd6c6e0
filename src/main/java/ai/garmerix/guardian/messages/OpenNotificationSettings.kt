/*
 * Click callback that opens the system settings for notification-listener access through an
 * activity result launcher.
 */
package ai.garmerix.guardian.messages

import android.content.Intent
import android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope

internal class OpenNotificationSettings(
    private val itemScope: LazyItemScope,
    private val notificationSettingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) : () -> Unit {
    override fun invoke() {
        // runCatching swallows any launch failure, such as no activity handling this intent, so
        // the tap does nothing instead of crashing.
        runCatching {
            notificationSettingsLauncher.launch(
                Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS)
            )
        }
    }
}
