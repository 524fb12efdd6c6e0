/*
 * Click action that opens the system accessibility settings screen through the given
 * activity-result launcher.
 */
package ai.garmerix.guardian.upiguard

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope

class OpenAccessibilitySettings(
    private val scope: LazyItemScope,
    private val accessibilityLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) : () -> Unit {
    override operator fun invoke() {
                        // Any exception from launch, such as no activity handling the intent, is
                        // caught and discarded, so a failed launch does nothing.
                        runCatching {
                            accessibilityLauncher.launch(
                                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                            )
                        }
                    }
}
