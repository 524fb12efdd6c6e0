/*
 * Confirms a pending uninstall. It clears the shared confirmation state first, then calls
 * launchUninstall with the caller's activity-result launcher, but only when the CheckAction names
 * a target package.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.model.CheckAction

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

class UninstallConfirmAction(
    private val action: CheckAction,
    private val context: Context,
    private val resultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val confirmUninstall: MutableState<CheckAction?>,
) : () -> Unit {
    override fun invoke() {
        // The property is read into a local so the null check below smart-casts it to a non-null
        // String for launchUninstall.
        val targetPackage = action.targetPackage
        // The dialog is dismissed even when there is no package to uninstall.
        confirmUninstall.value = null
        if (targetPackage != null) {
            launchUninstall(context, targetPackage, resultLauncher)
        }
    }
}
