/*
 * Click action that opens the system display-over-other-apps permission screen for this app,
 * through the given activity-result launcher.
 */
package ai.garmerix.guardian.upiguard

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope

class OpenOverlaySettings(
    private val context: Context,
    private val scope: LazyItemScope,
    private val overlayLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) : () -> Unit {
    override operator fun invoke() {
                        // The package URI built from context.packageName points the settings
                        // screen at this app's own entry.
                        val intent = Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${context.packageName}")
                        )
                        // Exceptions from launch are caught and dropped, so the click has no
                        // effect if the screen cannot be opened.
                        runCatching { overlayLauncher.launch(intent) }
                    }
}
