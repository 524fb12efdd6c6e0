/*
 * Builds a single CheckResult with id "auto_revoke" for the unused-app permission auto-reset
 * check. It returns NOT_APPLICABLE below API 30, or when the package list cannot be read.
 * Otherwise it filters the list down to third-party apps other than itself and asks
 * PackageManager, app by app, whether each one is exempt. Two counters decide the outcome: if no
 * query succeeded, the rows come from buildOpenLinksOnly; otherwise the result is PASS when
 * nothing is exempt, or FAIL with rows for the exempt apps, each row opening that app's auto-reset
 * settings.
 */
package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.ActionKind
import ai.garmerix.guardian.model.ActionTier
import ai.garmerix.guardian.model.CheckAction
import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.CheckStatus
import ai.garmerix.guardian.model.CheckSubItem
import ai.garmerix.guardian.model.OffenderTier
import ai.garmerix.guardian.model.Severity

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * Android 11+ "unused app permission auto-reset" feature. Reports which installed, non-system
 * apps are exempted from the automatic permission cleanup, as read per package through
 * PackageManager.isAutoRevokeWhitelisted. When that flag can't be read for any app, the check
 * is reported as NOT_APPLICABLE and lists the apps with a shortcut to their auto-reset settings.
 */
object AutoRevokeDetector {

    /**
     * Caps the rows in both the FAIL list and the fallback link list, while the summary still
     * counts every exempt app; for example, 11 exempt apps give "11 of …" but only 8 rows.
     */
    private const val MAX_SUBITEMS = 8

    fun detect(context: Context): CheckResult {
        // R is API 30, and earlier builds return here before PackageManager is touched at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return CheckResult(
                id = "auto_revoke",
                name = "Unused-App Permission Auto-Reset",
                status = CheckStatus.NOT_APPLICABLE,
                severity = Severity.NONE,
                explanation = "Permission auto-reset for unused apps was introduced in Android 11 (API 30). " +
                    "This device is running API ${Build.VERSION.SDK_INT}, so the feature doesn't exist here."
            )
        }

        val pm = context.packageManager
        val installed = try {
            // On API 33 and later the PackageInfoFlags overload is used, because the int-flags
            // overload is deprecated from that level on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getInstalledPackages(0)
            }
        } catch (e: Exception) {
            // This return inside the catch leaves detect entirely, so no per-app work happens.
            return CheckResult(
                id = "auto_revoke",
                name = "Unused-App Permission Auto-Reset",
                status = CheckStatus.NOT_APPLICABLE,
                severity = Severity.NONE,
                explanation = "Could not enumerate installed packages: ${e.message}."
            )
        }

        // Holds (package name, display label) pairs in the order the installed list returned them.
        val exempt = mutableListOf<Pair<String, String>>()
        // Counts every app that passes the filters below, whether or not its exemption query
        // succeeds.
        var checked = 0
        // Counts only the queries that returned a value; checked minus this number is how many
        // threw.
        var reliableChecked = 0
        // Keeps only the most recent failure, formatted as the exception class name plus ":
        // message" when a message exists.
        var lastReliabilityError: String? = null
        for (info in installed) {
            val appInfo = info.applicationInfo ?: continue
            // System apps and updated system apps are skipped, so only user-installed apps are
            // judged.
            if ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0) continue
            if ((appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) continue
            if (info.packageName == context.packageName) continue
            checked++
            val isExempt: Boolean? = try {
                // The counter is bumped after the call, so a call that throws leaves
                // reliableChecked unchanged.
                val result = pm.isAutoRevokeWhitelisted(info.packageName)
                reliableChecked++
                result
            } catch (e: Throwable) {
                // Throwable is caught, not just Exception, and null marks the status as unknown
                // for this app.
                lastReliabilityError = "${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}"
                null
            }
            // Only a definite true is recorded; both false and null skip the app.
            if (isExempt == true) {
                // Falls back to the package name when the label lookup throws.
                val label = try {
                    pm.getApplicationLabel(appInfo).toString()
                } catch (e: Exception) {
                    info.packageName
                }
                exempt += info.packageName to label
            }
        }

        // No app's exemption flag could be read: offer direct links to each app's setting instead.
        if (reliableChecked == 0) {
            // Scans the whole installed list again with the same filters, because the loop above
            // kept no rows for apps whose status was unknown.
            val rowItems = buildOpenLinksOnly(installed, context.packageName, pm)
            // The "(real error: …)" part is added only when at least one query threw and
            // lastReliabilityError was set.
            val summary = "Android's auto-revoke exemption flag (PackageManager.isAutoRevokeWhitelisted) is not readable by " +
                "a regular, non-privileged app on this device/build" +
                (lastReliabilityError?.let { " (real error: $it)" } ?: "") +
                ". The feature genuinely exists on this device (Android ${Build.VERSION.RELEASE}, API ${Build.VERSION.SDK_INT}) — " +
                "open a specific app's auto-reset screen directly to check it."
            return CheckResult(
                id = "auto_revoke",
                name = "Unused-App Permission Auto-Reset",
                status = CheckStatus.NOT_APPLICABLE,
                severity = Severity.NONE,
                explanation = summary,
                subItems = rowItems
            )
        }

        // At least one query succeeded to reach this point, so an empty list means none of the
        // readable apps is exempt.
        if (exempt.isEmpty()) {
            return CheckResult(
                id = "auto_revoke",
                name = "Unused-App Permission Auto-Reset",
                status = CheckStatus.PASS,
                severity = Severity.NONE,
                explanation = "Checked $checked installed app${if (checked != 1) "s" else ""} — none are exempt from " +
                    "Android's automatic permission cleanup for unused apps. Permissions will be revoked automatically " +
                    "for any of them that go unused for a few months."
            )
        }

        // One or two exempt apps give LOW; three or more give MEDIUM.
        val severity = if (exempt.size >= 3) Severity.MEDIUM else Severity.LOW
        val summary = "${exempt.size} of $checked checked app${if (checked != 1) "s" else ""} " +
            "are exempted from Android's automatic permission cleanup for " +
            "unused apps — their granted permissions will NOT be automatically revoked even if the app sits unused " +
            "for months. This is a device setting, not evidence the app did anything wrong."

        // Takes the first eight exempt apps in discovery order and destructures each pair into
        // package and label for its row and action.
        val subItems = exempt.take(MAX_SUBITEMS).map { (pkg, label) ->
            CheckSubItem(
                pkg,
                label,
                "Exempt from auto-reset — permissions stay granted indefinitely even if unused.",
                OffenderTier.TIGHTEN,
                action = CheckAction(
                    tier = ActionTier.OPEN_SETTINGS,
                    label = "Check auto-reset",
                    kind = ActionKind.AUTO_REVOKE_SETTINGS,
                    targetPackage = pkg
                )
            )
        }

        return CheckResult(
            id = "auto_revoke",
            name = "Unused-App Permission Auto-Reset",
            status = CheckStatus.FAIL,
            severity = severity,
            explanation = summary,
            subItems = subItems
        )
    }

    // One row per installed non-system app, each with a shortcut to its auto-reset setting.
    private fun buildOpenLinksOnly(
        installed: List<PackageInfo>, selfPkg: String, pm: PackageManager
    ): List<CheckSubItem> = installed.mapNotNull { info ->
        val appInfo = info.applicationInfo ?: return@mapNotNull null
        // Uses the same filters as the detect loop, so the rows cover exactly the apps that loop
        // would have queried.
        if ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0) return@mapNotNull null
        if ((appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) return@mapNotNull null
        if (info.packageName == selfPkg) return@mapNotNull null
        val label = try {
            pm.getApplicationLabel(appInfo).toString()
        } catch (e: Exception) {
            info.packageName
        }
        // The row text says the status is unknown instead of exempt, but the action opens the same
        // auto-reset settings target as the FAIL rows.
        CheckSubItem(
            info.packageName,
            label,
            "Exemption status unreadable from here — tap to check/toggle directly in Settings.",
            OffenderTier.TIGHTEN,
            action = CheckAction(
                tier = ActionTier.OPEN_SETTINGS,
                label = "Check auto-reset",
                kind = ActionKind.AUTO_REVOKE_SETTINGS,
                targetPackage = info.packageName
            )
        )
    }.take(MAX_SUBITEMS)
}
