/*
 * Renders three fixed groups of check results, Access Control, App Hygiene and Other, in that
 * order. Each group shows an uppercased muted header followed by one CheckCard per check. Every
 * card's uninstall handler writes to the shared confirmUninstall state, and its settings handler
 * is bound to the context and result launcher.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.model.CheckAction
import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.ui.theme.GarmerixColors

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import java.util.Locale

/** Checks grouped under labelled sub-headers, stacked in the section card. */
@Composable
internal fun GroupedChecksContent(
    accessControlChecks: List<CheckResult>,
    appHygieneChecks: List<CheckResult>,
    otherChecks: List<CheckResult>,
    confirmUninstall: MutableState<CheckAction?>,
    context: Context,
    resultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
        // A group with an empty list is skipped entirely, header included, so with no App Hygiene
        // checks only two headers appear.
        listOf(
            "Access Control" to accessControlChecks,
            "App Hygiene" to appHygieneChecks,
            "Other" to otherChecks
        ).forEach { (label, groupChecks) ->
            if (groupChecks.isNotEmpty()) {
                // The uppercasing uses the device's default locale, so "App Hygiene" becomes "APP
                // HYGIENE".
                Text(
                    text = label.uppercase(Locale.getDefault()),
                    color = GarmerixColors.textMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp
                )
                groupChecks.forEach {
                    // The uninstall handler is remembered at each card's position in the loop,
                    // while the settings handler is built anew on every recomposition.
                    CheckCard(
                        it,
                        onUninstall = remember { AppCheckUninstallHandler(confirmUninstall) },
                        onLaunchSettings = AppCheckLaunchSettingsHandler(context, resultLauncher)
                    )
                }
            }
        }
}
