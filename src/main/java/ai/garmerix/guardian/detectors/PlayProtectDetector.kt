/*
 * Reports whether system-level package verification is on by reading one integer from
 * Settings.Global and mapping it to a CheckResult. A value of 1 is PASS, any other readable value
 * is a MEDIUM FAIL, and an unreadable or missing setting is NOT_APPLICABLE, so absence is never
 * reported as enabled.
 */
package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.CheckStatus
import ai.garmerix.guardian.model.Severity

import android.content.Context
import android.provider.Settings

/**
 * Play Protect / verify-apps status.
 *
 * Reads `Settings.Global.PACKAGE_VERIFIER_ENABLE`. When it is readable the detector reports its
 * real state; when it isn't, it says so plainly instead of reporting a misleading PASS.
 */
object PlayProtectDetector {

    // Key name of the Settings.Global.PACKAGE_VERIFIER_ENABLE setting.
    private const val PACKAGE_VERIFIER_ENABLE = "package_verifier_enable"

    fun detect(context: Context): CheckResult {
        val enabled = try {
            // This getInt overload has no default and throws SettingNotFoundException when the key
            // is absent. That exception, like any other, becomes null instead of an assumed value.
            Settings.Global.getInt(context.contentResolver, PACKAGE_VERIFIER_ENABLE)
        } catch (e: Exception) {
            null
        }

        return when (enabled) {
            null -> CheckResult(
                id = "play_protect",
                name = "Play Protect / Verify Apps",
                status = CheckStatus.NOT_APPLICABLE,
                severity = Severity.NONE,
                explanation = "Settings.Global.PACKAGE_VERIFIER_ENABLE is not readable on this device/OEM build (common on modern Android — Play Protect status now lives inside the Play Store app itself, which third-party apps cannot query directly).",
            )
            // Only exactly 1 counts as enabled. Zero or any other integer falls through to the
            // FAIL branch.
            1 -> CheckResult(
                id = "play_protect",
                name = "Play Protect / Verify Apps",
                status = CheckStatus.PASS,
                severity = Severity.NONE,
                explanation = "Package verification (Play Protect) is enabled at the system level.",
            )
            else -> CheckResult(
                id = "play_protect",
                name = "Play Protect / Verify Apps",
                status = CheckStatus.FAIL,
                severity = Severity.MEDIUM,
                explanation = "Package verification (Play Protect) is disabled at the system level — newly installed apps are not being scanned for known malware signatures before they run.",
            )
        }
    }
}
