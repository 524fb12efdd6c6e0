/*
 * Shows the live status card, unwrapping the runtime-issue and recognizer-mode states so the card
 * recomposes when either changes, and builds its three callbacks from the launcher and context.
 */
package ai.garmerix.guardian.callanalysis

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// List item showing the live call-analysis status card.
@Composable
internal fun LazyItemScope.LiveStatusItem(
    liveStatus: LiveStatus,
    runtimeIssue: State<String?>,
    activeRecognizerMode: State<ActiveRecognizerMode?>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    context: Context
) {
    // New action objects are created on each recomposition; the permission action holds the
    // launcher, while both settings actions hold only the context.
    LiveStatusCard(
        status = liveStatus,
        runtimeIssue = runtimeIssue.value,
        activeRecognizerMode = activeRecognizerMode.value,
        onRequestPermission = PermissionRequestAction(
            permissionLauncher
        ),
        onOpenSettings = OpenSettingsAction(
            context
        ),
        onOpenAppDetails = OpenAppDetailsAction(
            context
        )
    )
}
