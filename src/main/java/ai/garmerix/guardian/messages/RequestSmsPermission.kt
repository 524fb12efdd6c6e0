/*
 * Click callback that starts a multiple-permission request for SMS_PERMISSIONS; the grant results
 * arrive through the launcher's registered callback.
 */
package ai.garmerix.guardian.messages

import ai.garmerix.guardian.smsguard.SMS_PERMISSIONS
import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestSmsPermission(
    private val smsPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : () -> Unit {
    override fun invoke() {
        smsPermissionLauncher.launch(SMS_PERMISSIONS)
    }
}
