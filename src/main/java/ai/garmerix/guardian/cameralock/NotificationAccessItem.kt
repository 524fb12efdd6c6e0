/*
 * Renders the notification access card as a lazy list item. It shows whether the notification
 * listener is connected, and its button opens the notification listener settings through the given
 * launcher.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.NotificationAccessItem(
    notificationConnectedDelegate: MutableState<Boolean>,
    notificationSettingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
) {
    NotificationAccessCard(
        notificationConnectedDelegate.value,
        NotificationSettingsAction(this, notificationSettingsLauncher, context),
    )
}
