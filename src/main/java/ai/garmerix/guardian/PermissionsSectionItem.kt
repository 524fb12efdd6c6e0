/*
 * Renders the permissions section as one lazy-list item: a DeviceSectionCard whose status dot and
 * summary come only from permissionChecks, wrapping GroupedChecksContent, which receives the other
 * three check lists. The confirmation state, context and activity-result launcher are handed on to
 * GroupedChecksContent unchanged. Content is a LazyItemScope extension, so it can only be called
 * inside a lazy-list item block.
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

class PermissionsSectionItem(
    private val permissionChecks: List<CheckResult>,
    private val accessControlChecks: List<CheckResult>,
    private val appHygieneChecks: List<CheckResult>,
    private val otherChecks: List<CheckResult>,
    private val confirmUninstall: MutableState<CheckAction?>,
    private val context: Context,
    private val resultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Only FAIL statuses are counted, so an empty list gives 0, and three checks with two FAIL
        // give 2.
        val failCount = permissionChecks.count { it.status == CheckStatus.FAIL }

        DeviceSectionCard(
            section = DeviceSection.PERMISSIONS,
            dotColor = permissionChecks.worstSeverity().sectionDotColor(),
            summary = issuesSummary(failCount),
        ) {
            GroupedChecksContent(
                accessControlChecks = accessControlChecks,
                appHygieneChecks = appHygieneChecks,
                otherChecks = otherChecks,
                confirmUninstall = confirmUninstall,
                context = context,
                resultLauncher = resultLauncher,
            )
        }
    }
}
