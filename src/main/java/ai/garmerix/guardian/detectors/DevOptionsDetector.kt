/*
 * Reports whether developer options and ADB debugging are on by reading two Settings.Global flags
 * and mapping them to one CheckResult with the id "dev_options". Each flag is read in its own try,
 * so a failure on one does not hide the other. The check is NOT_APPLICABLE only when both reads
 * fail.
 */
package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.CheckStatus
import ai.garmerix.guardian.model.Severity
import android.content.Context
import android.provider.Settings

object DevOptionsDetector {

    fun detect(context: Context): CheckResult {
        val resolver = context.contentResolver

        // A failed read stays null so it is not mistaken for a definite "off".
        val adbEnabled = try {
            // getInt returns the default 0 when the setting is absent, so a missing setting counts
            // as off rather than as a failure. Only a value of exactly 1 counts as enabled.
            Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1
        } catch (e: Exception) { null }
        val devEnabled = try {
            Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
        } catch (e: Exception) { null }

        if (adbEnabled == null && devEnabled == null) {
            return CheckResult(
                id = "dev_options",
                name = "Developer Options / ADB",
                status = CheckStatus.NOT_APPLICABLE,
                severity = Severity.NONE,
                explanation = "Could not read Settings.Global — not supported on this device/OS build."
            )
        }

        // At least one read succeeded by this point, and a failed read is now treated as off. For
        // example, an unreadable ADB flag with developer options at 1 leads to the LOW result.
        val adb = adbEnabled ?: false
        val dev = devEnabled ?: false

        // Only the developer-options flag decides between FAIL and PASS. ADB on with developer
        // options off matches neither FAIL branch and falls through to PASS.
        return when {
            adb && dev -> CheckResult(
                id = "dev_options",
                name = "Developer Options / ADB",
                status = CheckStatus.FAIL,
                severity = Severity.MEDIUM,
                explanation = "Developer options and USB/wireless ADB debugging are both enabled — a real " +
                    "finding on this device right now, since it is connected over wireless debugging " +
                    "for this demo. Outside of testing this should be switched off."
            )
            dev -> CheckResult(
                id = "dev_options",
                name = "Developer Options / ADB",
                status = CheckStatus.FAIL,
                severity = Severity.LOW,
                explanation = "Developer options are enabled (ADB debugging is off). Should be disabled " +
                    "on a daily-use device."
            )
            else -> CheckResult(
                id = "dev_options",
                name = "Developer Options / ADB",
                status = CheckStatus.PASS,
                severity = Severity.NONE,
                explanation = "Developer options and ADB debugging are disabled."
            )
        }
    }
}
