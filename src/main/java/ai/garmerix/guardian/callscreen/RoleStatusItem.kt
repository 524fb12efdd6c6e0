/*
 * Builds the role-status card from the held and available flags, plus a click handler that asks
 * the system for the call-screening role. The handler builds the request intent through
 * RoleManager and starts it with the launcher supplied by the caller. A missing intent or a failed
 * launch is reported with a short toast.
 */
package ai.garmerix.guardian.callscreen

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** LazyColumn item for the role-status card. */
@Composable
internal fun RoleStatusItem(
    roleHeldState: MutableState<Boolean>,
    roleAvailableState: MutableState<Boolean>,
    context: Context,
    roleLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    val roleHeld = roleHeldState.value
    val roleAvailable = roleAvailableState.value
    // On devices below Android 10 (API 29), where RoleManager does not exist, a click does nothing
    // and shows no message.
    val onClick: () -> Unit = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = context.getSystemService(RoleManager::class.java)
            val intent = roleManager?.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
            if (intent != null) {
                // runCatching catches any exception thrown by launch and turns it into a toast, so
                // the app does not crash.
                val result = runCatching { roleLauncher.launch(intent) }
                if (result.isFailure) {
                    Toast.makeText(
                        context,
                        "Could not open the call-screening role request.",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            } else {
                Toast.makeText(
                    context,
                    "This device does not support call-screening role requests.",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
    RoleStatusCard(roleHeld, roleAvailable, onClick)
}
