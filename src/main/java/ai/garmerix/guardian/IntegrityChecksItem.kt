/*
 * Builds the lazy-list item for the device integrity section. It counts failed checks for the
 * header summary and colours the section dot from the worst severity across the checks. It then
 * hands IntegrityChecksContent to DeviceSectionCard as the body.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.model.CheckAction
import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.CheckStatus

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The lambda captures its arguments, so the count and the severity are recomputed each time the
 * item composes. Only CheckStatus.FAIL counts as an issue.
 */
internal fun IntegrityChecksItem(
    integrityChecks: List<CheckResult>,
    confirmUninstall: MutableState<CheckAction?>,
    context: Context,
    resultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
): @Composable LazyItemScope.() -> Unit = {
        val issues = integrityChecks.count { it.status == CheckStatus.FAIL }
        DeviceSectionCard(
            DeviceSection.DEVICE_INTEGRITY,
            integrityChecks.worstSeverity().sectionDotColor(),
            issuesSummary(issues),
            IntegrityChecksContent(integrityChecks, confirmUninstall, context, resultLauncher)
        )
}
