/*
 * Audits user-installed apps for dangerous-tier permissions that are actually granted and turns
 * the findings into one CheckResult. detect lists packages with their permission arrays and skips
 * system apps, updated system apps and this app. It builds an Offender for each remaining app that
 * holds at least one granted dangerous permission, classifying permissions through isDangerous
 * with a cache that lasts for one call. Offenders are then sorted and graded into a severity, and
 * the top rows become sub-items whose action depends on whether the HarmfulAppSource matches the
 * package. Failing to list packages yields NOT_APPLICABLE, and finding no offenders yields PASS.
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
import android.content.pm.PermissionInfo
import android.os.Build

/**
 * Installed-app dangerous-permission audit.
 *
 * Lists user-installed apps that currently hold GRANTED dangerous-tier permissions, sorted by
 * granted count. Each row shows the granted dangerous permissions next to the number the app
 * declares, plus a "Category: X." line and a "Looks unusual" list driven by KnownAppProfiles.
 * Apps matched by the harmful-app source get an "Uninstall" action; every other row gets a
 * "Review permissions" action that opens the app's settings.
 */
object PermissionAuditDetector {

    /**
     * Caps the number of sub-item rows. Apps past the first eight after sorting still count toward
     * the summary and severity but get no row.
     */
    private const val MAX_SUBITEMS = 8

    /** @param harmfulSource defaults to the offline stub. */
    fun detect(context: Context, harmfulSource: HarmfulAppSource = StubHarmfulAppSource): CheckResult {
        val pm = context.packageManager
        // From API 33 the flags are passed wrapped in PackageInfoFlags, and older levels use the
        // deprecated int overload. Any exception ends the audit early with NOT_APPLICABLE rather
        // than a partial list.
        val packages = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            }
        } catch (e: Exception) {
            return CheckResult(
                id = "permission_audit",
                name = "Installed-App Permission Audit",
                status = CheckStatus.NOT_APPLICABLE,
                severity = Severity.NONE,
                explanation = "Could not enumerate installed packages: ${e.message}.",
            )
        }

        // Maps a permission name to whether it is dangerous, so each distinct name reaches
        // getPermissionInfo only once per detect call even though both the declared and granted
        // passes below ask about it.
        val protectionCache = HashMap<String, Boolean>()
        val offenders = mutableListOf<Offender>()
        for (pkg in packages) {
            val info = pkg.applicationInfo ?: continue
            if (info.flags and ApplicationInfo.FLAG_SYSTEM != 0) continue
            if (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0) continue
            if (pkg.packageName == context.packageName) continue
            // Packages that request no permissions are skipped. requestedPermissionsFlags is read
            // as parallel to requested, index for index.
            val requested = pkg.requestedPermissions ?: continue
            val requestedFlags = pkg.requestedPermissionsFlags

            // Counts every requested dangerous permission, granted or not, for the "declares N"
            // figure shown in each row.
            val declaredDangerous = requested.filter { name -> isDangerous(pm, name, protectionCache) }

            val grantedDangerous = requested.indices.mapNotNull { i ->
                val perm = requested[i]
                // A null or shorter flags array means the grant state for that index is unknown,
                // so that permission is treated as not granted.
                if (requestedFlags == null || i >= requestedFlags.size) return@mapNotNull null
                // Example: requested [CAMERA, INTERNET, READ_CONTACTS] with the granted bit set
                // for indices 0 and 1 keeps only CAMERA. INTERNET is granted but not dangerous,
                // and READ_CONTACTS is not granted.
                if (requestedFlags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0) {
                    if (isDangerous(pm, perm, protectionCache)) perm else null
                } else null
            }

            if (grantedDangerous.isNotEmpty()) {
                val profile = KnownAppProfiles.PROFILES[pkg.packageName]
                // Only apps with a known profile can be flagged: any granted dangerous permission
                // missing from expectedDangerous is questionable. Unprofiled apps get an empty
                // list and so can never raise severity to HIGH.
                val questionable = if (profile != null) grantedDangerous.filter { it !in profile.expectedDangerous } else emptyList()
                offenders += Offender(
                    packageName = pkg.packageName,
                    label = try { pm.getApplicationLabel(info).toString() } catch (e: Exception) { pkg.packageName },
                    grantedDangerous = grantedDangerous,
                    declaredDangerousCount = declaredDangerous.size,
                    categoryLabel = profile?.categoryLabel,
                    questionable = questionable,
                )
            }
        }

        if (offenders.isEmpty()) {
            return CheckResult(
                id = "permission_audit",
                name = "Installed-App Permission Audit",
                status = CheckStatus.PASS,
                severity = Severity.NONE,
                explanation = "No user-installed apps currently hold granted dangerous-tier permissions.",
            )
        }

        // Apps with the most granted dangerous permissions come first. Because the sort is stable,
        // ties keep enumeration order.
        val sorted = offenders.sortedByDescending { it.grantedDangerous.size }
        val criticalCount = sorted.count { it.questionable.isNotEmpty() }
        // Any app with a questionable permission gives HIGH. Otherwise three or more offenders
        // give MEDIUM, and one or two give LOW. For example, four offenders with nothing
        // questionable yield MEDIUM.
        val severity = when {
            criticalCount > 0 -> Severity.HIGH
            sorted.size >= 3 -> Severity.MEDIUM
            else -> Severity.LOW
        }
        // The count drives the plural forms: 1 gives "1 installed app currently holds", and 2
        // gives "2 installed apps currently hold". The second sentence is chosen by whether
        // criticalCount is above zero.
        val summary = "${sorted.size} installed app${if (sorted.size == 1) "" else "s"} currently hold${if (sorted.size == 1) "s" else ""} one or more GRANTED dangerous-tier permissions (granted = what you actually approved, not just what the app's manifest declares — declared counts typically run several times higher)." +
            if (criticalCount > 0) " $criticalCount app${if (criticalCount == 1) "" else "s"} hold${if (criticalCount == 1) "s" else ""} a permission that looks unusual for its known function — see below. Everything else is ordinary access for what these apps do." else
            " None of the granted permissions look unusual for what these apps do — this is a transparency list, not an alarm. Every legitimate app below only offers \"Review/Tighten permissions\", never \"Uninstall\"."
        val subItems = sorted.take(MAX_SUBITEMS).map { off ->
            val matched = harmfulSource.lookup(off.packageName)
            val labels = off.grantedDangerous.joinToString(", ") { KnownAppProfiles.plainLabel(it) }
            // An unprofiled app gets the "not recognized" text and no anomaly line. A profiled app
            // with nothing questionable gets the "all ordinary" line instead.
            val categoryLine = if (off.categoryLabel != null) "Category: ${off.categoryLabel}. " else "App category not recognized — no anomaly assessment made. "
            val anomalyLine = if (off.questionable.isNotEmpty())
                "Looks unusual for this app: ${off.questionable.joinToString(", ") { KnownAppProfiles.plainLabel(it) }}. "
            else if (off.categoryLabel != null)
                "All granted permissions are ordinary for this app's known use. " else ""
            // A matched app becomes an uninstall candidate with a FIX_NOW action, and its detail
            // shows the source's name, date and reason instead of the permission list.
            if (matched != null) {
                CheckSubItem(
                    packageName = off.packageName,
                    label = off.label,
                    detail = "Matched harmful-app source \"${matched.sourceName}\" (${matched.sourceDate}): ${matched.reason}",
                    tier = OffenderTier.UNINSTALL_CANDIDATE,
                    harmfulReason = matched.reason,
                    harmfulSourceName = matched.sourceName,
                    harmfulSourceDate = matched.sourceDate,
                    action = CheckAction(ActionTier.FIX_NOW, "Uninstall ${off.label}", ActionKind.UNINSTALL_APP, off.packageName),
                )
            } else {
                // Every unmatched app gets a TIGHTEN row whose action opens that app's settings
                // page.
                CheckSubItem(
                    packageName = off.packageName,
                    label = off.label,
                    detail = "${off.grantedDangerous.size} granted (declares ${off.declaredDangerousCount}): $labels. $categoryLine$anomalyLine",
                    tier = OffenderTier.TIGHTEN,
                    action = CheckAction(ActionTier.OPEN_SETTINGS, "Review permissions", ActionKind.OPEN_APP_SETTINGS, off.packageName),
                )
            }
        }

        return CheckResult(
            id = "permission_audit",
            name = "Installed-App Permission Audit",
            status = CheckStatus.FAIL,
            severity = severity,
            explanation = summary,
            subItems = subItems,
        )
    }

    /**
     * The protection level is masked with PROTECTION_MASK_BASE so extra flag bits don't hide the
     * base DANGEROUS level. A lookup that throws, for example for a permission the device doesn't
     * define, caches false, so such permissions never count.
     */
    private fun isDangerous(pm: PackageManager, name: String, cache: HashMap<String, Boolean>): Boolean {
        return cache.getOrPut(name) {
            try {
                val info = pm.getPermissionInfo(name, 0)
                (info.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Holds the row data for one audited app: its granted dangerous names, its declared dangerous
     * count, the optional category label from its profile, and the granted subset not expected for
     * that category.
     */
    data class Offender(
        val packageName: String,
        val label: String,
        val grantedDangerous: List<String>,
        val declaredDangerousCount: Int,
        val categoryLabel: String?,
        val questionable: List<String>,
    )
}
