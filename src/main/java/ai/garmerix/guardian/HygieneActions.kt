package ai.garmerix.guardian

import ai.garmerix.guardian.detectors.autoRevokeIntent
import ai.garmerix.guardian.model.ActionKind
import ai.garmerix.guardian.model.CheckAction
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

/**
 * Opens the Settings screen an action points at, through the launcher so that coming back
 * re-scans. Uninstall and manual-guidance actions open nothing here.
 */
internal fun launchSettingsAction(
    context: Context,
    action: CheckAction,
    resultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    val target = action.targetPackage ?: context.packageName
    val intent = when (action.kind) {
        ActionKind.OPEN_APP_SETTINGS ->
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", target, null))
        // Not a public constant, but the action most OEM settings apps answer for "Software update".
        ActionKind.SYSTEM_UPDATE_SETTINGS -> Intent("android.settings.SYSTEM_UPDATE_SETTINGS")
        ActionKind.DEV_OPTIONS_SETTINGS -> Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
        ActionKind.SECURITY_SETTINGS -> Intent(Settings.ACTION_SECURITY_SETTINGS)
        // The check reads this app's own grant; before O the switch lived in Security settings.
        ActionKind.UNKNOWN_SOURCES_SETTINGS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.fromParts("package", context.packageName, null))
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        ActionKind.AUTO_REVOKE_SETTINGS -> autoRevokeIntent(target)
        ActionKind.UNINSTALL_APP, ActionKind.MANUAL_GUIDANCE -> return
    }
    try {
        resultLauncher.launch(intent)
    } catch (_: ActivityNotFoundException) {
        // OEM builds without that screen still have the Settings home.
        resultLauncher.launch(Intent(Settings.ACTION_SETTINGS))
    }
}

/** Asks the system to uninstall [packageName]; the result re-scans. */
internal fun launchUninstall(
    context: Context,
    packageName: String,
    resultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    resultLauncher.launch(Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null)))
}
