package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.CheckStatus
import ai.garmerix.guardian.model.Severity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/**
 * Flags user-installed apps whose installer is not the Play Store
 * (com.android.vending), including apps with no installer record at all.
 *
 * A sideloaded app is not automatically malicious. The check surfaces the
 * list so the user can decide.
 */
object SideloadDetector {

    private const val PLAY_STORE_PKG = "com.android.vending"

    /** Maximum number of app labels listed in the detail text. */
    private const val TOP_N = 5

    data class SideloadedApp(val label: String, val packageName: String, val installer: String)

    fun detect(context: Context): CheckResult {
        val pm = context.packageManager
        /**
         * Flags 0 ask for no extra package data. From TIRAMISU the int overload is deprecated in
         * favour of PackageInfoFlags. If e.message is null, the detail text reads "null".
         */
        val installed = try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getInstalledPackages(0)
            }
        } catch (e: Exception) {
            return CheckResult(
                id = "sideloaded_apps",
                name = "Apps Installed Outside the Play Store",
                status = CheckStatus.NOT_APPLICABLE,
                severity = Severity.NONE,
                explanation = "Could not enumerate installed packages: ${e.message}."
            )
        }

        /**
         * An app is kept only if it has applicationInfo, is not a system app, is not this app, and
         * has an installer other than the Play Store.
         */
        val sideloaded = installed.mapNotNull { pkg ->
            val appInfo = pkg.applicationInfo ?: return@mapNotNull null
            // System apps ship with the OEM — not a sideload indicator.
            if (appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) return@mapNotNull null
            // Ignore our own package.
            if (pkg.packageName == context.packageName) return@mapNotNull null

            // getInstallSourceInfo is used from R onward. If the lookup fails, the installer is
            // treated as null, and the app then counts as sideloaded.
            val installer = try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    pm.getInstallSourceInfo(pkg.packageName).installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    pm.getInstallerPackageName(pkg.packageName)
                }
            } catch (_: Exception) {
                null
            }

            // com.android.vending = Play Store. Anything else (manual adb,
            // a file manager, WhatsApp share-target, a browser download,
            // or no record at all) counts as sideloaded.
            if (installer == PLAY_STORE_PKG) return@mapNotNull null

            SideloadedApp(
                label = try {
                    // If label lookup fails, the package name is shown in its place.
                    pm.getApplicationLabel(appInfo).toString()
                } catch (_: Exception) {
                    pkg.packageName
                },
                packageName = pkg.packageName,
                installer = installer ?: "unknown / direct APK install"
            )
        }

        if (sideloaded.isEmpty()) {
            return CheckResult(
                id = "sideloaded_apps",
                name = "Apps Installed Outside the Play Store",
                status = CheckStatus.PASS,
                severity = Severity.NONE,
                explanation = "Every user-installed app on this device was installed via the Play Store."
            )
        }

        /**
         * 1–2 apps give LOW, 3–5 give MEDIUM, and 6 or more give HIGH.
         */
        val severity = when {
            sideloaded.size >= 6 -> Severity.HIGH
            sideloaded.size >= 3 -> Severity.MEDIUM
            else -> Severity.LOW
        }

        /**
         * For example, 8 apps list the first 5 labels followed by " (+3 more)". With 5 or fewer,
         * moreCount is 0 or less and nothing is appended.
         */
        val names = sideloaded.take(TOP_N).joinToString(", ") { it.label }
        val moreCount = sideloaded.size - TOP_N
        val more = if (moreCount > 0) " (+$moreCount more)" else ""

        return CheckResult(
            id = "sideloaded_apps",
            name = "Apps Installed Outside the Play Store",
            status = CheckStatus.FAIL,
            severity = severity,
            explanation = "${sideloaded.size} app${if (sideloaded.size == 1) "" else "s"} installed outside " +
                "the Play Store: $names$more. Fake KYC-update / e-challan / electricity-bill APKs shared " +
                "over WhatsApp are a leading fraud vector in India — review any of these you don't recognize."
        )
    }
}
