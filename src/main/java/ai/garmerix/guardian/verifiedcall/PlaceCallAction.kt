/*
 * Bundles the context, permission launcher, snapshot State and audio-permission flag into a
 * (String) -> Unit, so a callee needs only a target to start placeCall.
 */
package ai.garmerix.guardian.verifiedcall

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PlaceCallAction(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val state: State<VerifiedCallRepository.Snapshot>,
    private val recordAudioGranted: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * Hands placeCall the State holder rather than a captured Snapshot, along with the unchanged
     * target.
     */
    override fun invoke(target: String) {
        placeCall(context, permissionLauncher, state, recordAudioGranted, target)
    }
}
