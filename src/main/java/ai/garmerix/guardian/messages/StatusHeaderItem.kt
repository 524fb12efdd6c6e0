/*
 * Renders the header row of the merged list. It shows SMS permission and chat connection status,
 * the number analysed from each source and the count of flagged items. It also gives the header
 * two action callbacks: one requests SMS permissions and one opens notification-listener settings.
 * Every state is read during composition, so the header recomposes when any of them changes.
 */
package ai.garmerix.guardian.messages

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import android.content.Intent

internal class StatusHeaderItem(
    private val merged: List<FlaggedItem>,
    private val smsPermissionGranted: MutableState<Boolean>,
    private val chatConnected: MutableState<Boolean>,
    private val smsAnalyzed: State<Int>,
    private val chatAnalyzed: State<Int>,
    private val smsPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val notificationSettingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The callbacks are built again on each composition, and merged.size counts the list
        // captured at construction.
        ai.garmerix.guardian.messages.StatusHeader(
            smsPermissionGranted.value,
            chatConnected.value,
            smsAnalyzed.value,
            chatAnalyzed.value,
            merged.size,
            RequestSmsPermission(smsPermissionLauncher),
            OpenNotificationSettings(scope, notificationSettingsLauncher)
        )
    }
}
