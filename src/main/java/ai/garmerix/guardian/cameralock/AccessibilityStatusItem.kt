/*
 * Renders the accessibility status card as a lazy list item. The service connection flag comes
 * from the camera toggle state, the enabled flag from a mutable state, and the card's action opens
 * accessibility settings.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.AccessibilityStatusItem(
    toggleStateDelegate: State<CameraToggleState>,
    accessibilityEnabledDelegate: MutableState<Boolean>,
    accessibilitySettingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
) {
    // Reading .value subscribes this composable to both states, so a change to either recomposes
    // the card.
    AccessibilityStatusCard(
        toggleStateDelegate.value.accessibilityConnected,
        accessibilityEnabledDelegate.value,
        AccessibilitySettingsAction(this, accessibilitySettingsLauncher, context),
    )
}
