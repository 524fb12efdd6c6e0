/*
 * Renders the display-over-other-apps entry of a lazy list as a PermissionRow. Its granted flag
 * comes from shared state, and its button runs an OpenOverlaySettings action built from the
 * context and the given launcher.
 */
package ai.garmerix.guardian.upiguard

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class OverlayPermissionItem(
    private val overlayGranted: MutableState<Boolean>,
    private val context: Context,
    private val overlayLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    @Composable
operator fun invoke(scope: LazyItemScope) {
                // Reading overlayGranted.value during composition makes the row recompose when
                // that state changes, and a fresh click action is built each time.
                PermissionRow(
                    title = "Display over other apps",
                    reason = "Shows the red warning card on top of your UPI/bank app when a payee looks suspicious.",
                    granted = overlayGranted.value,
                    buttonLabel = "Open overlay permission settings",
                    onClick = OpenOverlaySettings(
                        context,
                        scope,
                        overlayLauncher
                    )
                )
            }
}
