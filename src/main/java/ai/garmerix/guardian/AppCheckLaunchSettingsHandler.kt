/*
 * Wraps the settings-action launch as a (CheckAction) -> Unit function object that holds the
 * context and result launcher, so a check card can call it with only the action.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.model.CheckAction

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

/** Launches a check's settings action through the result launcher. */
internal class AppCheckLaunchSettingsHandler(
    private val context: Context,
    private val resultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) : (CheckAction) -> Unit {
    override fun invoke(action: CheckAction) {
        launchSettingsAction(context, action, resultLauncher)
    }
}
