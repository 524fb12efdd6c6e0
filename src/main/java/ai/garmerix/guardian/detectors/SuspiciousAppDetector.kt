/*
 * Scans the installed packages once through PackageManager, reduces each non-system app other than
 * this one to an AppRecord, and then derives three independent result cards from that same list.
 * detect is the only entry point. It lists packages with their permissions and resolves launcher
 * activities once into a set. For each app it reads the installer and keeps only granted
 * permissions whose base protection level is dangerous. The three build functions read only the
 * records, plus the harmful-app source for the loan card, so they can run in any order. Only a
 * failure to list packages ends the scan early; every other lookup falls back to a default for
 * that app.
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
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.Build

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Three checks over user-installed apps, all using only PackageManager access.
 * If the installed packages can't be listed, all three cards are reported as
 * NOT_APPLICABLE instead of failing the scan.
 *
 * 1. Hidden apps: an installed app with no launcher icon, skipping system apps
 *    and apps listed in KnownAppProfiles.
 * 2. Install provenance: every installed app not installed via the Play Store,
 *    with detail on the ones installed in the last 30 days.
 * 3. Fake-loan-app behavioural pattern: SMS + Contacts + Camera + Location
 *    granted together, skipping apps whose granted dangerous permissions are
 *    all expected by their KnownAppProfiles entry, optionally cross-referenced
 *    against a harmful-app source (see HarmfulAppSource).
 */
object SuspiciousAppDetector {

    /**
     * Permission names are matched as raw strings against each record's granted-dangerous set;
     * either location permission satisfies the location part of the loan pattern.
     */
    private const val ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION"
    private const val ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION"
    private const val CAMERA = "android.permission.CAMERA"
    private const val READ_SMS = "android.permission.READ_SMS"
    private const val READ_CONTACTS = "android.permission.READ_CONTACTS"

    /**
     * Compared for equality with the recorded installer; any other value, including null, counts
     * as off-store.
     */
    private const val PLAY_STORE_PKG = "com.android.vending"
    /**
     * Recency window shared by the provenance and loan cards, converted to milliseconds where
     * used, so 30 days is 2,592,000,000 ms.
     */
    private const val RECENT_INSTALL_DAYS = 30L
    /**
     * Caps the rows per card, while the counts in each explanation still use the full list: 12
     * hidden apps give 8 rows but the text says 12.
     */
    private const val MAX_SUBITEMS = 8

    /**
     * Per-app snapshot built in detect. grantedDangerous holds only permissions that are both
     * granted and dangerous, and installer is null when the install source could not be read.
     */
    data class AppRecord(
        val packageName: String,
        val label: String,
        val hasLauncherIcon: Boolean,
        val installer: String?,
        val installTimeMillis: Long,
        val grantedDangerous: Set<String>,
    )

    /**
     * A loan-pattern match with its extra risk signals; a non-null harmful entry later drives
     * CRITICAL severity and the uninstall action.
     */
    private data class LoanCandidate(
        val rec: AppRecord,
        val extraSignals: List<String>,
        val harmful: HarmfulAppSource.HarmfulAppEntry?,
    )

    /**
     * The three cards detect returns, from either a full scan or the early NOT_APPLICABLE path.
     */
    data class Results(
        val hidden: CheckResult,
        val provenance: CheckResult,
        val loanPattern: CheckResult,
    )

    /**
     * Package listing must succeed before anything else runs, and the launcher set and permission
     * cache are built once and reused for every package.
     */
    fun detect(context: Context, harmfulSource: HarmfulAppSource = StubHarmfulAppSource): Results {
        val pm = context.packageManager
        /**
         * GET_PERMISSIONS fills requestedPermissions and requestedPermissionsFlags; without it
         * every app would end up with an empty granted set.
         */
        val flags = PackageManager.GET_PERMISSIONS

        val installed = try {
            // API 33 and later take the PackageInfoFlags wrapper; older releases use the int-flag
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(flags.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.getInstalledPackages(flags)
            }
        } catch (e: Exception) {
            // One NOT_APPLICABLE card is built and copied under the other two ids and names, so
            // all three carry the same explanation with the exception message.
            val err = CheckResult(
                id = "hidden_apps",
                name = "Hidden Apps (No Home-Screen Icon)",
                status = CheckStatus.NOT_APPLICABLE,
                severity = Severity.NONE,
                explanation = "Could not enumerate installed packages: ${e.message}.",
            )
            return Results(
                hidden = err,
                provenance = err.copy(id = "install_provenance", name = "App Install Source & Recency"),
                loanPattern = err.copy(id = "loan_app_pattern", name = "Fake-Loan-App Behavioural Pattern"),
            )
        }

        /**
         * Collects every package with a MAIN/LAUNCHER activity. If the query throws, the set is
         * empty and every app then counts as having no launcher icon.
         */
        val launcherPackages: Set<String> = try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(intent, 0)
            }
            resolved.mapNotNull { it.activityInfo?.packageName }.toSet()
        } catch (e: Exception) {
            emptySet()
        }

        /**
         * Memoises isDangerous by permission name for this scan only, so a permission requested by
         * many apps is looked up once.
         */
        val dangerousCache = HashMap<String, Boolean>()

        val records = ArrayList<AppRecord>()
        for (pkg in installed) {
            // Packages without applicationInfo are skipped because the system flags and the label
            // both come from it.
            val ai = pkg.applicationInfo ?: continue
            val isSystem = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            val isUpdatedSystem = (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            // Preinstalled and updated system packages are dropped, and this app itself at the
            // next step, so no card ever reports them.
            if (isSystem || isUpdatedSystem) continue
            if (pkg.packageName == context.packageName) continue

            // API 30 and later read the install-source record; earlier releases use the deprecated
            // call. A thrown error leaves installer null, which the cards show as a direct APK
            // install.
            val installer = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    pm.getInstallSourceInfo(pkg.packageName).installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    pm.getInstallerPackageName(pkg.packageName)
                }
            } catch (e: Exception) {
                null
            }

            // The two arrays are parallel: flag i belongs to permission i.
            val permissions = pkg.requestedPermissions
            val perms = pkg.requestedPermissionsFlags
            val granted = if (permissions != null) {
                // An index counts only if the flag array exists and reaches it, the GRANTED bit is
                // set and the permission is dangerous; READ_SMS requested but denied is left out.
                permissions.indices.filter { i ->
                    perms != null && i < perms.size &&
                        (perms[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0 &&
                        isDangerous(dangerousCache, pm, permissions[i])
                }.map { permissions[it] }.toSet()
            } else {
                emptySet()
            }

            records.add(
                AppRecord(
                    packageName = pkg.packageName,
                    label = try {
                        // If the label lookup fails, the package name is used so the record is
                        // still built.
                        pm.getApplicationLabel(ai).toString()
                    } catch (e: Exception) {
                        pkg.packageName
                    },
                    hasLauncherIcon = pkg.packageName in launcherPackages,
                    installer = installer,
                    installTimeMillis = pkg.firstInstallTime,
                    grantedDangerous = granted,
                )
            )
        }

        return Results(
            hidden = buildHiddenCard(records),
            provenance = buildProvenanceCard(records),
            loanPattern = buildLoanPatternCard(records, harmfulSource),
        )
    }

    /**
     * Compares only the base protection bits, so extra flag bits on top of dangerous don't change
     * the answer. An unknown permission name throws and counts as not dangerous, and both outcomes
     * are cached.
     */
    private fun isDangerous(cache: HashMap<String, Boolean>, pm: PackageManager, perm: String): Boolean {
        cache[perm]?.let { return it }
        val result = try {
            val info = pm.getPermissionInfo(perm, 0)
            (info.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE) ==
                PermissionInfo.PROTECTION_DANGEROUS
        } catch (e: Exception) {
            false
        }
        cache[perm] = result
        return result
    }

    /**
     * Display text for an installer: the Play Store name, a fixed phrase for null, or else the raw
     * package name.
     */
    private fun installerLabel(installer: String?): String = when (installer) {
        PLAY_STORE_PKG -> "Google Play Store"
        null -> "Unknown / direct APK install"
        else -> installer
    }

    private fun buildHiddenCard(records: List<AppRecord>): CheckResult {
        // Apps listed in KnownAppProfiles are skipped so known pre-installed,
        // non-system apps without an icon aren't reported as hiding.
        val suspicious = records.filter {
            !it.hasLauncherIcon && !KnownAppProfiles.PROFILES.containsKey(it.packageName)
        }
        if (suspicious.isEmpty()) {
            return CheckResult(
                id = "hidden_apps",
                name = "Hidden Apps (No Home-Screen Icon)",
                status = CheckStatus.PASS,
                severity = Severity.NONE,
                explanation = "Every user-installed app on this device has a normal home-screen / app-drawer icon — no apps are deliberately hiding themselves.",
            )
        }

        // Formats in the device's default time zone with US month names, so one install can show a
        // different day on devices in different zones.
        val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
        val subItems = suspicious.take(MAX_SUBITEMS).map { rec ->
            CheckSubItem(
                rec.packageName,
                rec.label,
                "No launcher icon. Installed via ${installerLabel(rec.installer)} " +
                    "on ${dateFormat.format(Date(rec.installTimeMillis))}.",
                tier = OffenderTier.TIGHTEN,
                action = CheckAction(
                    tier = ActionTier.OPEN_SETTINGS,
                    label = "Review app",
                    kind = ActionKind.OPEN_APP_SETTINGS,
                    targetPackage = rec.packageName,
                ),
            )
        }
        // One hidden app gives MEDIUM; two or more give HIGH.
        val severity = if (suspicious.size >= 2) Severity.HIGH else Severity.MEDIUM
        return CheckResult(
            id = "hidden_apps",
            name = "Hidden Apps (No Home-Screen Icon)",
            status = CheckStatus.FAIL,
            severity = severity,
            explanation = "${suspicious.size} installed app${if (suspicious.size == 1) "" else "s"} " +
                "${if (suspicious.size == 1) "has" else "have"} no home-screen or app-drawer icon. Apps flagged as " +
                "Android system components are already excluded from this list, so what's left is a regular, " +
                "user-installed app deliberately hiding its icon — a real pattern used by stalkerware and fraud apps " +
                "to stay unnoticed. Review each one named below.",
            subItems = subItems,
        )
    }

    private fun buildProvenanceCard(records: List<AppRecord>): CheckResult {
        // With no records at all the card passes before any filtering.
        if (records.isEmpty()) {
            return CheckResult(
                id = "install_provenance",
                name = "App Install Source & Recency",
                status = CheckStatus.PASS,
                severity = Severity.NONE,
                explanation = "No non-system, user-installed apps found to evaluate.",
            )
        }

        val now = System.currentTimeMillis()
        val cutoff = TimeUnit.DAYS.toMillis(RECENT_INSTALL_DAYS)
        // A null installer differs from the Play Store name, so apps with an unreadable source
        // count as off-store.
        val offStore = records.filter { it.installer != PLAY_STORE_PKG }

        if (offStore.isEmpty()) {
            return CheckResult(
                id = "install_provenance",
                name = "App Install Source & Recency",
                status = CheckStatus.PASS,
                severity = Severity.NONE,
                explanation = "Every user-installed app on this device came from the Google Play Store, " +
                    "per PackageManager's own install-source record.",
            )
        }

        // Age is now minus first install time, and the test is <=, so an app installed exactly 30
        // days ago still counts as recent. The newest installs come first.
        val recentOffStore = offStore.filter { now - it.installTimeMillis <= cutoff }
            .sortedByDescending { it.installTimeMillis }
        val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)

        // When nothing is recent, all off-store apps are listed newest first instead, so a FAIL
        // card always has rows.
        val toShow = if (recentOffStore.isNotEmpty()) recentOffStore else offStore.sortedByDescending { it.installTimeMillis }
        val subItems = toShow.take(MAX_SUBITEMS).map { rec ->
            val ageDays = TimeUnit.MILLISECONDS.toDays((now - rec.installTimeMillis).coerceAtLeast(0L))
            CheckSubItem(
                rec.packageName,
                rec.label,
                "Installed via ${installerLabel(rec.installer)} " +
                    "on ${dateFormat.format(Date(rec.installTimeMillis))} ($ageDays day${if (ageDays == 1L) "" else "s"} ago).",
                tier = OffenderTier.TIGHTEN,
                action = CheckAction(
                    tier = ActionTier.OPEN_SETTINGS,
                    label = "Review app",
                    kind = ActionKind.OPEN_APP_SETTINGS,
                    targetPackage = rec.packageName,
                ),
            )
        }

        // Any recent off-store app gives HIGH. Otherwise three or more off-store apps give MEDIUM,
        // and one or two give LOW.
        val severity = when {
            recentOffStore.isNotEmpty() -> Severity.HIGH
            offStore.size >= 3 -> Severity.MEDIUM
            else -> Severity.LOW
        }

        val summary = if (recentOffStore.isNotEmpty()) {
            "${recentOffStore.size} app${if (recentOffStore.size == 1) "" else "s"} installed outside the Play Store " +
                "in the last $RECENT_INSTALL_DAYS days — recently sideloaded apps are the single highest-risk category for fraud in India " +
                "(fake KYC-update / loan / e-challan APKs shared over WhatsApp)."
        } else {
            "${offStore.size} app${if (offStore.size == 1) "" else "s"} installed outside the Play Store " +
                "(none in the last $RECENT_INSTALL_DAYS days)."
        }

        return CheckResult(
            id = "install_provenance",
            name = "App Install Source & Recency",
            status = CheckStatus.FAIL,
            severity = severity,
            explanation = summary,
            subItems = subItems,
        )
    }

    private fun buildLoanPatternCard(records: List<AppRecord>, harmfulSource: HarmfulAppSource): CheckResult {
        val now = System.currentTimeMillis()
        val recentCutoff = TimeUnit.DAYS.toMillis(RECENT_INSTALL_DAYS)

        val candidates = ArrayList<LoanCandidate>()
        for (rec in records) {
            val perms = rec.grantedDangerous
            val hasSms = READ_SMS in perms
            val hasContacts = READ_CONTACTS in perms
            val hasCamera = CAMERA in perms
            val hasLocation = ACCESS_FINE_LOCATION in perms || ACCESS_COARSE_LOCATION in perms

            // All four groups must be granted; if any one is missing, the app is skipped.
            if (!(hasSms && hasContacts && hasCamera && hasLocation)) continue

            // A known app is only flagged if it holds a dangerous permission its profile doesn't expect.
            val profile = KnownAppProfiles.PROFILES[rec.packageName]
            if (profile != null) {
                // Every granted dangerous permission is checked, not only the four in the pattern,
                // so a profiled app holding some other unexpected permission is still flagged.
                val unexpected = perms.filter { it !in profile.expectedDangerous }
                if (unexpected.isEmpty()) continue
            }

            // Up to three extra signals are collected and later set the severity. An app with a
            // null installer and no icon, installed two months ago, has two.
            val extraSignals = ArrayList<String>()
            if (rec.installer != PLAY_STORE_PKG) extraSignals.add("installed outside the Play Store (${installerLabel(rec.installer)})")
            if (!rec.hasLauncherIcon) extraSignals.add("no home-screen icon")
            if (now - rec.installTimeMillis <= recentCutoff) extraSignals.add("installed in the last $RECENT_INSTALL_DAYS days")

            // The harmful source is queried only for apps that already match the pattern.
            val harmful = harmfulSource.lookup(rec.packageName)
            candidates.add(LoanCandidate(rec, extraSignals, harmful))
        }

        if (candidates.isEmpty()) {
            return CheckResult(
                id = "loan_app_pattern",
                name = "Fake-Loan-App Behavioural Pattern",
                status = CheckStatus.PASS,
                severity = Severity.NONE,
                explanation = "No installed app holds SMS, Contacts, Camera and Location together in a way that's " +
                    "unusual for its known function. This is a behavioural-pattern check, not a malware scanner.",
            )
        }

        // A harmful match turns a row into an uninstall candidate that shows its source name, date
        // and reason; other rows only offer a permission review.
        val subItems = candidates.take(MAX_SUBITEMS).map { c ->
            val signalsText = if (c.extraSignals.isNotEmpty()) "; also ${c.extraSignals.joinToString("; ")}" else ""
            val base = "Holds SMS + Contacts + Camera + Location together$signalsText."
            if (c.harmful != null) {
                CheckSubItem(
                    c.rec.packageName,
                    c.rec.label,
                    "$base Matched harmful-app source \"${c.harmful.sourceName}\" " +
                        "(${c.harmful.sourceDate}): ${c.harmful.reason}",
                    tier = OffenderTier.UNINSTALL_CANDIDATE,
                    harmfulReason = c.harmful.reason,
                    harmfulSourceName = c.harmful.sourceName,
                    harmfulSourceDate = c.harmful.sourceDate,
                    action = CheckAction(
                        tier = ActionTier.FIX_NOW,
                        label = "Uninstall ${c.rec.label}",
                        kind = ActionKind.UNINSTALL_APP,
                        targetPackage = c.rec.packageName,
                    ),
                )
            } else {
                CheckSubItem(
                    c.rec.packageName,
                    c.rec.label,
                    "$base This combination — SMS to intercept OTPs, Contacts to enable " +
                        "shame-calling, Camera and Location — is common in fraudulent loan apps, but this is a " +
                        "behavioural pattern, not an accusation. Review what this app is and why it needs all " +
                        "four before deciding what to do with it.",
                    tier = OffenderTier.TIGHTEN,
                    action = CheckAction(
                        tier = ActionTier.OPEN_SETTINGS,
                        label = "Review permissions",
                        kind = ActionKind.OPEN_APP_SETTINGS,
                        targetPackage = c.rec.packageName,
                    ),
                )
            }
        }

        // Severity follows the strongest candidate: any harmful match gives CRITICAL, else any
        // candidate with two or more signals gives HIGH, one signal MEDIUM, and none LOW. A
        // sideloaded app with no icon installed 10 days ago has three signals, so HIGH.
        val severity = when {
            candidates.any { it.harmful != null } -> Severity.CRITICAL
            candidates.any { it.extraSignals.size >= 2 } -> Severity.HIGH
            candidates.any { it.extraSignals.isNotEmpty() } -> Severity.MEDIUM
            else -> Severity.LOW
        }

        return CheckResult(
            id = "loan_app_pattern",
            name = "Fake-Loan-App Behavioural Pattern",
            status = CheckStatus.FAIL,
            severity = severity,
            explanation = "${candidates.size} app${if (candidates.size == 1) "" else "s"} hold" +
                "${if (candidates.size == 1) "s" else ""} SMS, Contacts, Camera and Location permissions together " +
                "in a way that's unusual for the app — the same combination fake loan apps use to intercept OTPs " +
                "and harvest contacts for shame-calling. This is a behavioural pattern, not proof of wrongdoing: " +
                "only an app separately matched against a real harmful-app source (shown below, if any) is ever " +
                "offered an uninstall button from this card.",
            subItems = subItems,
        )
    }
}
