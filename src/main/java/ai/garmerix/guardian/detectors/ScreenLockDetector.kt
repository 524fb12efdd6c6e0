/*
 * Reports whether the device has a secure lock screen by reading KeyguardManager.isDeviceSecure.
 * detect has three outcomes, tried in order. A missing manager or a failed read gives
 * NOT_APPLICABLE, a secure device gives PASS, and an unsecured one gives FAIL at HIGH severity,
 * all under the id screen_lock.
 */
package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.CheckStatus
import ai.garmerix.guardian.model.Severity
import android.app.KeyguardManager
import android.content.Context

object ScreenLockDetector {

    fun detect(context: Context): CheckResult {
        val keyguardManager = try {
            // The safe cast as? turns a service of another type into null, so both that case and a
            // thrown exception reach the NOT_APPLICABLE return below.
            context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        } catch (_: Exception) {
            null
        }

        if (keyguardManager == null) {
            return CheckResult(
                id = "screen_lock",
                name = "Screen Lock",
                status = CheckStatus.NOT_APPLICABLE,
                severity = Severity.NONE,
                explanation = "Could not access KeyguardManager on this device."
            )
        }

        val isSecure = try {
            // The return inside catch leaves detect directly, so past this point isSecure is
            // always a value read from the manager.
            keyguardManager.isDeviceSecure
        } catch (_: Exception) {
            return CheckResult(
                id = "screen_lock",
                name = "Screen Lock",
                status = CheckStatus.NOT_APPLICABLE,
                severity = Severity.NONE,
                explanation = "Device lock state could not be read on this OS build."
            )
        }

        // All four results share the same id and name, and only the FAIL branch carries a severity
        // other than NONE.
        return if (isSecure) {
            CheckResult(
                id = "screen_lock",
                name = "Screen Lock",
                status = CheckStatus.PASS,
                severity = Severity.NONE,
                explanation = "A secure screen lock (PIN, pattern, password or biometric) is set."
            )
        } else {
            CheckResult(
                id = "screen_lock",
                name = "Screen Lock",
                status = CheckStatus.FAIL,
                severity = Severity.HIGH,
                explanation = "No secure screen lock is set. Anyone who picks up this phone has full access to banking apps, UPI, messages and photos — this is one of the single biggest real-world fraud risks on a lost or stolen phone."
            )
        }
    }
}
