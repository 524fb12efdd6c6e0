/*
 * Places the test-mode card in a lazy list. The card gets the live test-mode session state, the
 * current record-audio grant, and a callback that requests the call permissions.
 */
package ai.garmerix.guardian.callanalysis

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue


@Composable
internal fun LazyItemScope.TestModeItem(
    context: Context,
    recordAudioGranted: MutableState<Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    // collectAsState subscribes to TestModeSession.state, so each new state recomposes this item.
    val testModeState by TestModeSession.state.collectAsState()
    // The card gets only the Boolean value, not the MutableState, so it cannot change the grant
    // flag itself.
    TestModeCard(
        testModeState = testModeState,
        recordAudioGranted = recordAudioGranted.value,
        context = context,
        onPermissionsAction = RequestPermissionsAction(permissionLauncher)
    )
}
