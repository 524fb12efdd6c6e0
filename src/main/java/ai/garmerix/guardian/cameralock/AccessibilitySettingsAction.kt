/*
 * Wraps opening the system accessibility settings as a no-argument function so a card can take it
 * as its click handler. The result comes back through the launcher the caller registered.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope

/** Opens the system accessibility settings; shows a toast if they can't be opened. */
internal class AccessibilitySettingsAction(
    private val scope: LazyItemScope,
    private val accessibilitySettingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
) : Function0<Unit> {
    /**
     * Delegates to the named method, so the object works both as a lambda and through that method.
     */
    override fun invoke() {
        launchAccessibilitySettings()
    }

    fun launchAccessibilitySettings() {
        // runCatching catches any exception from launch, such as ActivityNotFoundException when no
        // activity handles this settings action, and shows a short toast instead of crashing.
        runCatching { accessibilitySettingsLauncher.launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            .onFailure {
                Toast
                    .makeText(
                        context,
                        "Could not open accessibility settings.",
                        Toast.LENGTH_SHORT,
                    ).show()
            }
    }
}
