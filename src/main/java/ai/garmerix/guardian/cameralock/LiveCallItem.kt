/*
 * Renders the live call card as a lazy list item, giving it the current call label, the protection
 * flag and two actions built from that same label.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.LiveCallItem(
    effectiveActiveCallLabel: String?,
    effectiveIsProtected: Boolean,
    context: Context,
) {
    LiveCallStatusCard(
        effectiveActiveCallLabel,
        effectiveIsProtected,
        TrustCallerAction(effectiveActiveCallLabel, context),
        LockCameraAction(context, effectiveActiveCallLabel),
    )
}
