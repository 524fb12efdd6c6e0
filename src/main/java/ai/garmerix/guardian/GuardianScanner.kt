/*
 * Runs every device-hygiene detector once and folds the results into one scored report. scan
 * builds a single harmful-app source that two detectors share, and collects all check results in a
 * fixed order. Each failed check with no actions then gets a default fix-it action. The score
 * starts at 100, loses each failed check's severity penalty except for patch age and Android
 * version, and is clamped to 0–100 before it maps to a green, amber or red band. The report also
 * carries the scan time and a device-support evaluation.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.detectors.AndroidVersionDetector
import ai.garmerix.guardian.detectors.AutoRevokeDetector
import ai.garmerix.guardian.detectors.CompositeHarmfulAppSource
import ai.garmerix.guardian.detectors.DebugDetector
import ai.garmerix.guardian.detectors.DevOptionsDetector
import ai.garmerix.guardian.detectors.DeviceSupportEvaluator
import ai.garmerix.guardian.detectors.EmulatorDetector
import ai.garmerix.guardian.detectors.FridaDetector
import ai.garmerix.guardian.detectors.OneTimePermissionDetector
import ai.garmerix.guardian.detectors.PatchAgeDetector
import ai.garmerix.guardian.detectors.PermissionAuditDetector
import ai.garmerix.guardian.detectors.PlayProtectDetector
import ai.garmerix.guardian.detectors.RootDetector
import ai.garmerix.guardian.detectors.ScreenLockDetector
import ai.garmerix.guardian.detectors.SideloadDetector
import ai.garmerix.guardian.detectors.SslPinningDetector
import ai.garmerix.guardian.detectors.SuspiciousAppDetector
import ai.garmerix.guardian.detectors.UnknownSourcesDetector
import ai.garmerix.guardian.model.ActionKind
import ai.garmerix.guardian.model.ActionTier
import ai.garmerix.guardian.model.CheckAction
import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.CheckStatus
import ai.garmerix.guardian.model.ScanReport
import ai.garmerix.guardian.model.ScoreBand
import android.content.Context

object GuardianScanner {
    /**
     * These checks still appear in the report and still get actions, but their failures never
     * lower the score.
     */
    private val EXCLUDED_FROM_SCORE = setOf("patch_age", "android_version")

    /**
     * Not a suspend function: it returns only after every detector has run, one after another, on
     * the caller's thread.
     */
    fun scan(context: Context): ScanReport {
        // A new source for each scan, passed to both SuspiciousAppDetector and
        // PermissionAuditDetector so both judge apps against the same source.
        val source = CompositeHarmfulAppSource()
        // One detect call yields three separate checks (hidden, provenance, loanPattern), which
        // are appended at the end of the list below.
        val suspicious = SuspiciousAppDetector.detect(context, source)
        // The order here is the order checks appear in the report.
        val raw = listOf(
            PatchAgeDetector.detect(),
            AndroidVersionDetector.detect(),
            RootDetector.detect(context),
            DebugDetector.detect(context),
            FridaDetector.detect(),
            SslPinningDetector.detect(),
            EmulatorDetector.detect(),
            DevOptionsDetector.detect(context),
            ScreenLockDetector.detect(context),
            UnknownSourcesDetector.detect(context),
            SideloadDetector.detect(context),
            PlayProtectDetector.detect(context),
            PermissionAuditDetector.detect(context, source),
            AutoRevokeDetector.detect(context),
            OneTimePermissionDetector.detect(),
            suspicious.hidden, suspicious.provenance, suspicious.loanPattern,
        )
        // Actions are attached before scoring, but attachAction only replaces actions, so it
        // cannot change the score.
        val checks = raw.map { check -> attachAction(check) }

        // Only FAIL costs points. Example: failures with penalties 30, 25 and 20 leave 25.
        // Penalties that total more than 100 push the fold below zero, and coerceIn lifts that to
        // 0. With no failures the score stays 100.
        val score = checks
            .filter { it.id !in EXCLUDED_FROM_SCORE }
            .fold(100) { running, c -> if (c.status == CheckStatus.FAIL) running - c.severity.penalty else running }
            .coerceIn(0, 100)
        // The thresholds are inclusive: 80 is GREEN, 50 to 79 is AMBER, and 49 or below is RED.
        val band = when {
            score >= 80 -> ScoreBand.GREEN
            score >= 50 -> ScoreBand.AMBER
            else -> ScoreBand.RED
        }
        // Device support is evaluated apart from the checks and never enters the score. The
        // timestamp is taken after every detector has finished.
        val deviceSupport = DeviceSupportEvaluator.evaluate()
        return ScanReport(score, band, checks, System.currentTimeMillis(), deviceSupport)
    }

    // Gives a failed check without actions a default fix-it action for its id.
    private fun attachAction(check: CheckResult): CheckResult {
        // Passing checks, and failed checks whose detector already supplied actions, come back
        // unchanged.
        if (check.status != CheckStatus.FAIL || check.actions.isNotEmpty()) return check
        // Matches on the exact id string. Any id not listed here, such as patch_age, falls through
        // to an empty list and stays without an action.
        val actions = when (check.id) {
            "screen_lock" -> listOf(CheckAction(ActionTier.OPEN_SETTINGS, "Open settings", ActionKind.SECURITY_SETTINGS))
            "unknown_sources" -> listOf(CheckAction(ActionTier.OPEN_SETTINGS, "Open settings", ActionKind.UNKNOWN_SOURCES_SETTINGS))
            "dev_options" -> listOf(CheckAction(ActionTier.OPEN_SETTINGS, "Open settings", ActionKind.DEV_OPTIONS_SETTINGS))
            "android_version" -> listOf(CheckAction(ActionTier.OPEN_SETTINGS, "Open settings", ActionKind.SYSTEM_UPDATE_SETTINGS))
            "sideloaded_apps" -> listOf(CheckAction(ActionTier.MANUAL, "How to fix", ActionKind.MANUAL_GUIDANCE, manualSteps = listOf(
                "Review the apps named above \u2014 open Settings \u2192 Apps, tap each one, and uninstall anything you don't recognize or didn't intentionally sideload.",
                "Most UPI/bank fraud in India starts with a sideloaded \"KYC update\" or \"e-challan\" APK shared over WhatsApp \u2014 never install APKs from outside the Play Store unless you are certain of the source.",
            )))
            "play_protect" -> listOf(CheckAction(ActionTier.MANUAL, "How to fix", ActionKind.MANUAL_GUIDANCE, manualSteps = listOf(
                "Open the Play Store app.",
                "Tap your profile icon (top-right) \u2192 Play Protect.",
                "Tap the settings gear icon \u2192 enable \"Scan apps with Play Protect\".",
            )))
            "root" -> listOf(CheckAction(ActionTier.MANUAL, "How to fix", ActionKind.MANUAL_GUIDANCE, manualSteps = listOf(
                "Rooting removes Android's core app-sandbox security model \u2014 no app, including this one, can undo it from inside Android.",
                "The reliable fix is flashing back to stock, unrooted firmware for this exact model (via the manufacturer's official tool) and doing a full factory reset afterwards.",
                "If this device was rooted without your knowledge, treat it as compromised: back up only data you trust, then factory reset.",
            )))
            "debugger" -> listOf(CheckAction(ActionTier.MANUAL, "How to fix", ActionKind.MANUAL_GUIDANCE, manualSteps = listOf(
                "Disconnect any active USB or wireless ADB debugging session.",
                "Settings \u2192 Developer options \u2192 turn off \"USB debugging\" if you don't actively need it.",
                "An active debugger you didn't attach yourself is a strong signal someone is actively inspecting this device \u2014 disconnect it immediately.",
            )))
            "frida" -> listOf(CheckAction(ActionTier.MANUAL, "How to fix", ActionKind.MANUAL_GUIDANCE, manualSteps = listOf(
                "Frida is a runtime instrumentation framework \u2014 it cannot be switched off from inside a normal app.",
                "Close/uninstall the Frida server or gadget component if you installed it intentionally for testing.",
                "If you did not install this yourself, treat the device as compromised and factory reset it.",
            )))
            "ssl_bypass" -> listOf(CheckAction(ActionTier.MANUAL, "How to fix", ActionKind.MANUAL_GUIDANCE, manualSteps = listOf(
                "Open Magisk Manager \u2192 Modules, and remove any SSL-unpinning / certificate-trust module (e.g. TrustMeAlready, MagiskTrustUserCerts).",
                "Reboot the device after removing the module.",
                "If you didn't install Magisk/Xposed yourself, treat the device as compromised and factory reset it.",
            )))
            "emulator" -> listOf(CheckAction(ActionTier.MANUAL, "How to fix", ActionKind.MANUAL_GUIDANCE, manualSteps = listOf(
                "This scan ran inside an emulator/virtual device rather than physical hardware.",
                "Re-run Garmerix.AI on the actual phone to get a real hygiene picture \u2014 this finding is informational, not a vulnerability to patch.",
            )))
            else -> emptyList()
        }
        // Returns a copy and leaves the detector's own result untouched.
        return check.copy(actions = actions)
    }
}
