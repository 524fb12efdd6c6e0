/*
 * Looks for signs of an emulator through four independent tests on static Build fields. Each test
 * that matches adds a Finding with its own severity. The findings go to rollUp under the id
 * "emulator", with a pass message that quotes the manufacturer and model.
 */
package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.Finding
import ai.garmerix.guardian.model.Severity
import ai.garmerix.guardian.model.rollUp
import android.os.Build

object EmulatorDetector {

    fun detect(): CheckResult {
        val findings = buildList {
            if (checkBuildProps()) {
                add(Finding(Severity.HIGH, "Emulator build properties detected (${Build.MODEL} / ${Build.FINGERPRINT})"))
            }
            if (checkHardwareFeatures()) {
                add(Finding(Severity.MEDIUM, "Missing hardware/build fields typical of a real device"))
            }
            if (checkCpuAbi()) {
                add(Finding(Severity.LOW, "x86/x86_64 ABI on Android device — likely emulator"))
            }
            if (checkHardwareProp()) {
                add(Finding(Severity.MEDIUM,
                    "Build.HARDWARE/PRODUCT values match known emulator profiles (goldfish/ranchu/vbox86)"))
            }
        }
        return rollUp("emulator", "Emulator Detection", findings,
            "Build fingerprint (${Build.MANUFACTURER} ${Build.MODEL}) matches a genuine physical device.")
    }

    private fun checkBuildProps(): Boolean {
        // The fingerprint is lowercased and matched on substrings, so those words anywhere in it
        // count. The model checks are case-sensitive. Because && binds tighter than ||, the last
        // condition needs both the brand and the device to start with "generic".
        return Build.FINGERPRINT.lowercase().let { fp ->
            fp.contains("generic") || fp.contains("unknown") || fp.contains("emulator") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK") ||
            Build.MANUFACTURER.equals("Genymotion", ignoreCase = true) ||
            Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
        }
    }

    /**
     * Lowercasing lets "unknown" match in any casing, and either field alone is enough.
     */
    private fun checkHardwareFeatures(): Boolean =
        Build.BOARD.lowercase() == "unknown" || Build.HARDWARE.lowercase() == "unknown"

    private fun checkCpuAbi(): Boolean {
        // Only the first, preferred ABI is checked. The emptiness guard stops an empty array from
        // throwing on index 0.
        return Build.SUPPORTED_ABIS.isNotEmpty() && Build.SUPPORTED_ABIS[0].startsWith("x86")
    }

    private fun checkHardwareProp(): Boolean {
        val hw = Build.HARDWARE.lowercase()
        val product = Build.PRODUCT.lowercase()
        // Each name is tested as a substring of both the lowercased hardware and product values.
        // For example, a hardware value of "ranchu" matches on its own.
        val emulatorProfiles = listOf("goldfish", "ranchu", "vbox86", "nox", "ttvm")
        return emulatorProfiles.any { hw.contains(it) || product.contains(it) }
    }
}
