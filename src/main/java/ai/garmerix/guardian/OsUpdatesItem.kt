/*
 * Builds the lazy-list item for the OS & Updates section from the checks grouped under that exact
 * key, combined with the report's device support band.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.model.CheckAction
import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.CheckStatus
import ai.garmerix.guardian.model.ScanReport

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * A missing "OS & Updates" key yields an empty list. The dot takes the higher of the worst check
 * severity and the band's severity, so the band alone can raise the dot's colour when no check
 * fails. With zero failures the summary is just the band label. With 2 failures it is the issues
 * summary for 2, a middle dot, then the label.
 */
internal fun OsUpdatesItem(
    grouped: Map<String, List<CheckResult>>,
    report: ScanReport,
    confirmUninstall: MutableState<CheckAction?>,
    context: Context,
    resultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
): @Composable LazyItemScope.() -> Unit = {
        val checks = grouped["OS & Updates"].orEmpty()
        val dot = maxSeverity(checks.worstSeverity(), report.deviceSupport.band.asSeverity())
        val issues = checks.count { it.status == CheckStatus.FAIL }
        // The device support band rides in the card's header summary.
        DeviceSectionCard(
            DeviceSection.OS_UPDATES,
            dot.sectionDotColor(),
            if (issues > 0) "${issuesSummary(issues)} · ${report.deviceSupport.band.label}"
            else report.deviceSupport.band.label,
            OsUpdatesCardContent(report, checks, confirmUninstall, context, resultLauncher)
        )
}
