/*
 * Renders the protection failure banner as a lazy list item, using the last failure reason from
 * the lock state.
 */
package ai.garmerix.guardian.cameralock

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.ProtectionFailedBannerItem(
    stateDelegate: State<CameraLockState>,
) {
    ProtectionFailedBanner(
        stateDelegate.value.lastFailureReason,
    )
}
