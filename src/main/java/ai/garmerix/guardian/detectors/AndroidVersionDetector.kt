package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.CheckStatus
import ai.garmerix.guardian.model.Severity

import android.os.Build

/**
 * Flags an outdated Android build by comparing the running SDK against a manually
 * maintained latest-known SDK_INT.
 */
object AndroidVersionDetector {

    // Update whenever a new Android major version ships officially. (Android 15 = API 35.)
    private const val CURRENT_KNOWN_SDK = 35

    fun detect(): CheckResult {
        val sdk = Build.VERSION.SDK_INT
        val release = Build.VERSION.RELEASE
        // coerceAtLeast(0) makes a device newer than CURRENT_KNOWN_SDK count as current rather
        // than negative. The count is in API levels, e.g. API 33 gives 35 - 33 = 2.
        val versionsBehind = (CURRENT_KNOWN_SDK - sdk).coerceAtLeast(0)

        val severity = when {
            // With 35: API 34+ is NONE/PASS, 33 LOW, 32 MEDIUM, 31 or lower HIGH.
            versionsBehind <= 1 -> Severity.NONE      // current or 1 behind is fine/watch
            versionsBehind <= 2 -> Severity.LOW
            versionsBehind <= 3 -> Severity.MEDIUM
            else -> Severity.HIGH
        }
        val status = if (severity == Severity.NONE) CheckStatus.PASS else CheckStatus.FAIL

        val summary = if (status == CheckStatus.PASS) {
            "Android $release (API $sdk) is current or nearly current."
        } else {
            "Running Android $release (API $sdk), $versionsBehind major version${if (versionsBehind == 1) "" else "s"} " +
                "behind the latest Android release. Older Android versions receive security patches for a shorter " +
                "window and eventually stop receiving them entirely."
        }
        return CheckResult(
            id = "android_version",
            name = "Android Version / EOL Status",
            status = status,
            severity = severity,
            explanation = summary
        )
    }
}
