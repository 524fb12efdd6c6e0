package ai.garmerix.guardian.callanalysis

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// List item showing the live call-analysis status card.
internal class LiveStatusItem(
    private val liveStatus: LiveStatus,
    private val runtimeIssue: State<String?>,
    private val activeRecognizerMode: State<ActiveRecognizerMode?>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val context: Context
) {
    /**
     * Reads both State values during composition, so the card recomposes whenever the runtime
     * issue or recognizer mode changes.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // New action objects are built on every recomposition; the launcher and context are shared
        // among them.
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
}
