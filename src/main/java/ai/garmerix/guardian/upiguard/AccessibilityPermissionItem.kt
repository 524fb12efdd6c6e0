/*
 * Renders the accessibility-service entry of a lazy list as a PermissionRow. Its granted flag
 * comes from shared state, and its button runs OpenAccessibilitySettings through the given
 * launcher.
 */
package ai.garmerix.guardian.upiguard

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AccessibilityPermissionItem(
    private val accessibilityEnabled: MutableState<Boolean>,
    private val accessibilityLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    @Composable
operator fun invoke(scope: LazyItemScope) {
                // Reading accessibilityEnabled.value during composition makes the row recompose
                // when that state changes, and a fresh click action is built on each composition.
                PermissionRow(
                    title = "Accessibility service",
                    reason = "Lets Garmerix.AI read the payee ID on screen — only while armed (see below) — so it can warn you before you pay.",
                    granted = accessibilityEnabled.value,
                    buttonLabel = "Open Accessibility settings",
                    onClick = OpenAccessibilitySettings(
                        scope,
                        accessibilityLauncher
                    )
                )
            }
}
