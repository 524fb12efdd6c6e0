/*
 * Returns, rather than emits, a ColumnScope composable lambda that draws one CheckCard per
 * integrity check in list order. IntegrityChecksItem passes that lambda to DeviceSectionCard as
 * the card body, and nothing is drawn until it runs inside that column.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.model.CheckAction
import ai.garmerix.guardian.model.CheckResult

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Plain integrity check cards, stacked in the section card. */
internal fun IntegrityChecksContent(
    integrityChecks: List<CheckResult>,
    confirmUninstall: MutableState<CheckAction?>,
    context: Context,
    resultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
): @Composable ColumnScope.() -> Unit = {
        integrityChecks.forEach {
            // An empty list draws no cards, and the handlers mirror those in GroupedChecksContent.
            CheckCard(
                it,
                onUninstall = remember { AppCheckUninstallHandler(confirmUninstall) },
                onLaunchSettings = AppCheckLaunchSettingsHandler(context, resultLauncher)
            )
        }
}
