/*
 * Renders the device admin status card as a lazy list item. Whether admin is active comes from the
 * lock state, and the card's button starts the activation request.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.AdminStatusItem(
    stateDelegate: State<CameraLockState>,
    context: Context,
    adminLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    AdminStatusCard(
        stateDelegate.value.adminActive,
        AdminLauncherAction(this, context, adminLauncher),
    )
}
