/*
 * A no-argument callback that asks for CALL_PERMISSIONS through the given launcher. The resulting
 * grant map goes to the callback the launcher was registered with.
 */
package ai.garmerix.guardian.callanalysis

import androidx.activity.compose.ManagedActivityResultLauncher

@Suppress("FunctionName")
internal class RequestPermissionsAction(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : () -> Unit {
    override fun invoke() = permissionLauncher.launch(CALL_PERMISSIONS)
}
