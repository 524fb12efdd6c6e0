package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.CheckStatus
import ai.garmerix.guardian.model.Severity
import android.os.Build

object OneTimePermissionDetector {

    /**
     * "Only this time" one-time permissions were introduced in Android 11 (API 30)
     * and apply to camera, microphone and location. This check is educational:
     * it reports availability plus how to use it, never a pass/fail on a specific app.
     */
    fun detect(): CheckResult {
        // Both branches share this id and name and use Severity.NONE, so this check never raises a
        // device's severity.
        val id = "one_time_permissions"
        val name = "One-Time Permissions (Educational)"
        // VERSION_CODES.R is API 30, so API 30 and above report PASS. Anything lower is
        // NOT_APPLICABLE, never FAIL.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            CheckResult(
                id = id,
                name = name,
                status = CheckStatus.PASS,
                severity = Severity.NONE,
                explanation = "This device (Android ${Build.VERSION.RELEASE}) supports \"Only this time\" permission grants for camera, microphone and location. " +
                        "When a permission prompt appears, choosing \"Only this time\" instead of \"While using the app\" or \"Allow\" means the access is " +
                        "automatically revoked the moment the app is closed — no manual cleanup needed. Worth demonstrating live: it's the single cheapest " +
                        "habit change for camera/mic/location requests from apps that don't need standing access."
            )
        } else {
            CheckResult(
                id = id,
                name = name,
                status = CheckStatus.NOT_APPLICABLE,
                severity = Severity.NONE,
                explanation = "\"Only this time\" one-time permissions were introduced in Android 11 (API 30). This device is running API ${Build.VERSION.SDK_INT}, so the option doesn't exist here."
            )
        }
    }
}
