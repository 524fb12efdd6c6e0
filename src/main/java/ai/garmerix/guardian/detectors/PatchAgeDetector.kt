/*
 * Turns the device's reported security patch date into a pass/fail check with a severity, summary
 * text and a suggested action. A blank or unparseable date stops early with NOT_APPLICABLE.
 * Otherwise the age in months drives severity and status. The support band from
 * DeviceSupportEvaluator.evaluate then picks between manual end-of-life guidance and a shortcut to
 * system update settings.
 */
package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.ActionKind
import ai.garmerix.guardian.model.ActionTier
import ai.garmerix.guardian.model.CheckAction
import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.CheckStatus
import ai.garmerix.guardian.model.Severity
import android.os.Build

/**
 * Reads Build.VERSION.SECURITY_PATCH, maps its age to a severity
 * (HIGH >12mo / MEDIUM >6mo / LOW >3mo) and uses [DeviceSupportEvaluator]
 * for the support detail and end-of-life guidance.
 */
object PatchAgeDetector {

    fun detect(): CheckResult {
        val patch = android.os.Build.VERSION.SECURITY_PATCH
        if (patch.isNullOrBlank()) {
            return CheckResult(
                id = "patch_age",
                name = "OS Security Patch Age",
                status = CheckStatus.NOT_APPLICABLE,
                severity = Severity.NONE,
                explanation = "Device does not report a security patch date (Build.VERSION.SECURITY_PATCH is empty)."
            )
        }

        // parsePatchMonths yields null when the string can't be read, and the elvis return then
        // ends detect with NOT_APPLICABLE, quoting the raw value.
        val patchAge = DeviceSupportEvaluator.parsePatchMonths(patch)
            ?: return CheckResult(
                id = "patch_age",
                name = "OS Security Patch Age",
                status = CheckStatus.NOT_APPLICABLE,
                severity = Severity.NONE,
                explanation = "Could not parse security patch date reported by the device: \"$patch\"."
            )

        // Signals is built from positional arguments, so their order here must match its
        // constructor. evaluate runs even when the result will pass, but its detail and band are
        // used only on failure.
        val support = DeviceSupportEvaluator.evaluate(
            DeviceSupportEvaluator.Signals(
                patchAge,
                patch,
                android.os.Build.VERSION.SDK_INT,
                android.os.Build.VERSION.RELEASE ?: "?",
                0
            )
        )

        // The bounds are inclusive: 3 months gives NONE, 4 and 6 give LOW, 7 and 12 give MEDIUM,
        // and 13 gives HIGH. Any age of 3 or less, including zero, counts as NONE.
        val severity = when {
            patchAge <= 3 -> Severity.NONE
            patchAge <= 6 -> Severity.LOW
            patchAge <= 12 -> Severity.MEDIUM
            else -> Severity.HIGH
        }
        // Status follows severity alone, so any age above 3 months fails.
        val status = if (severity == Severity.NONE) CheckStatus.PASS else CheckStatus.FAIL

        val summary = if (status == CheckStatus.PASS) {
            "Security patch level ($patch) is current — up to date within the last 3 months."
        } else {
            // For example, an age of 7 reads "7 months" inside the failing summary, followed by
            // the support detail text.
            val monthsLabel = "$patchAge month${if (patchAge == 1) "" else "s"}"
            "Security patch level is $patch — roughly $monthsLabel old. ${support.detail}"
        }

        // The branches are checked in order. A passing result gets no action, a failing result in
        // the LIKELY_EOL band gets manual guidance, and every other failing band gets a shortcut
        // to system update settings.
        val actions = when {
            status != CheckStatus.FAIL -> emptyList()
            support.band == ai.garmerix.guardian.model.DeviceSupportBand.LIKELY_EOL -> listOf(
                CheckAction(
                    tier = ActionTier.MANUAL,
                    label = "How to fix",
                    kind = ActionKind.MANUAL_GUIDANCE,
                    manualSteps = listOf(
                        "Going $patchAge months without a security patch is well beyond the normal update window most manufacturers keep, even for budget devices.",
                        "\"Check for updates\" in Settings will most likely find nothing — this app cannot confirm your manufacturer's official support decision, but this length of gap is a strong real-world signal that support has ended for this model.",
                        "The honest fix is planning to replace this device, and in the meantime avoiding banking apps, UPI and storing sensitive data on it."
                    )
                )
            )
            else -> listOf(
                CheckAction(
                    tier = ActionTier.OPEN_SETTINGS,
                    label = "Open settings",
                    kind = ActionKind.SYSTEM_UPDATE_SETTINGS
                )
            )
        }

        // All three results from detect share the id "patch_age" and name, so they replace one
        // another under the same check.
        return CheckResult(
            id = "patch_age",
            name = "OS Security Patch Age",
            status = status,
            severity = severity,
            explanation = summary,
            actions = actions
        )
    }
}
