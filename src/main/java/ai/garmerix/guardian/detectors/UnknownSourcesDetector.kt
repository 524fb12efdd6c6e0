/*
 * Checks whether installing apps from outside the Play Store is allowed, using the mechanism the
 * running Android version has. From Android 8.0 (API 26) it asks
 * PackageManager.canRequestPackageInstalls. On older versions it reads the system-wide
 * Settings.Secure.INSTALL_NON_MARKET_APPS flag. Either path ends in PASS, in FAIL at MEDIUM
 * severity, or in NOT_APPLICABLE when the read throws, all under the id unknown_sources.
 */
package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.CheckStatus
import ai.garmerix.guardian.model.Severity
import android.content.Context
import android.os.Build
import android.provider.Settings

object UnknownSourcesDetector {

    fun detect(context: Context): CheckResult {
        // Every path in this branch returns, so the legacy code below runs only below API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val granted = try {
                // This reports this app's own install-unknown-apps grant, not whether any other
                // app holds one.
                context.packageManager.canRequestPackageInstalls()
            } catch (_: Exception) {
                return CheckResult(
                    id = "unknown_sources",
                    name = "Unknown-Sources Install Permission",
                    status = CheckStatus.NOT_APPLICABLE,
                    severity = Severity.NONE,
                    explanation = "Could not read the install-unknown-apps grant on this device."
                )
            }

            // A grant gives FAIL at MEDIUM severity, the same level the legacy branch uses.
            return if (granted) {
                CheckResult(
                    id = "unknown_sources",
                    name = "Unknown-Sources Install Permission",
                    status = CheckStatus.FAIL,
                    severity = Severity.MEDIUM,
                    explanation = "This app currently holds permission to install other apps from outside the Play Store (Settings → Apps → Special access → Install unknown apps). That grant is exactly what many fraud APKs rely on WhatsApp/Chrome/File-Manager holding — worth reviewing which apps have it."
                )
            } else {
                CheckResult(
                    id = "unknown_sources",
                    name = "Unknown-Sources Install Permission",
                    status = CheckStatus.PASS,
                    severity = Severity.NONE,
                    explanation = "This app does not hold permission to install unknown apps."
                )
            }
        }

        // Android 7.1.1 and below: a single system-wide setting was the only mechanism.
        @Suppress("DEPRECATION")
        val enabled = try {
            // The default 0 makes a missing setting read as disabled. Only exactly 1 counts as
            // enabled, so a stored 2 would pass.
            Settings.Secure.getInt(
                context.contentResolver,
                Settings.Secure.INSTALL_NON_MARKET_APPS,
                0
            ) == 1
        } catch (_: Exception) {
            // Returning from inside catch keeps enabled a plain Boolean for the branch below.
            return CheckResult(
                id = "unknown_sources",
                name = "Unknown-Sources Install Permission",
                status = CheckStatus.NOT_APPLICABLE,
                severity = Severity.NONE,
                explanation = "Could not read the legacy unknown-sources setting on this OS build."
            )
        }

        // This mirrors the API 26 branch: FAIL at MEDIUM when enabled, PASS at NONE otherwise.
        return if (enabled) {
            CheckResult(
                id = "unknown_sources",
                name = "Unknown-Sources Install Permission",
                status = CheckStatus.FAIL,
                severity = Severity.MEDIUM,
                explanation = "\"Unknown sources\" is enabled system-wide on this legacy Android version — any app can prompt to install APKs from outside the Play Store."
            )
        } else {
            CheckResult(
                id = "unknown_sources",
                name = "Unknown-Sources Install Permission",
                status = CheckStatus.PASS,
                severity = Severity.NONE,
                explanation = "\"Unknown sources\" is disabled system-wide."
            )
        }
    }
}
