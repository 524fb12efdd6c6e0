/*
 * Looks for hooking tools that can switch off certificate pinning: Xposed files, known Magisk
 * modules under /data/adb/modules, and Xposed classes on the current thread's stack. Each hit adds
 * one Finding, CRITICAL for the two file checks and HIGH for the stack check. detect passes the
 * list to rollUp under the id ssl_bypass.
 */
package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.Finding
import ai.garmerix.guardian.model.Severity
import ai.garmerix.guardian.model.rollUp
import java.io.File

object SslPinningDetector {

    private val XPOSED_INDICATORS = listOf(
        "/system/framework/XposedBridge.jar",
        "/data/data/de.robv.android.xposed.installer",
        "/system/lib/libxposed_art.so",
        "/system/lib64/libxposed_art.so",
        "/data/data/io.va.exposed"
    )

    private val SSL_BYPASS_MAGISK_MODULES = listOf(
        "/data/adb/modules/MagiskTrustUserCerts",
        "/data/adb/modules/TrustMeAlready",
        "/data/adb/modules/ssl-unpinning",
        "/data/adb/modules/move-certificates"
    )

    fun detect(): CheckResult {
        val findings = mutableListOf<Finding>()

        // exists() returns false when a path cannot be checked, so an unreadable location looks
        // the same as a missing one.
        if (XPOSED_INDICATORS.any { File(it).exists() })
            findings.add(Finding(Severity.CRITICAL, "Xposed framework detected — SSL pinning may be bypassed"))

        if (SSL_BYPASS_MAGISK_MODULES.any { File(it).exists() })
            findings.add(Finding(Severity.CRITICAL, "SSL unpinning Magisk module installed"))

        if (checkStackForXposed())
            findings.add(Finding(Severity.HIGH, "XposedBridge found in current call stack"))

        return rollUp(
            "ssl_bypass",
            "SSL Pinning Bypass Detection",
            findings,
            "No SSL-bypass tooling (Xposed/Magisk modules) detected."
        )
    }

    /**
     * The trace is taken from the calling thread at this moment, so the result depends on where
     * detect is called from. A frame in de.robv.android.xposed.XposedBridge matches both
     * conditions but still counts once.
     */
    private fun checkStackForXposed(): Boolean {
        return Thread.currentThread().stackTrace.any { frame ->
            frame.className.contains("XposedBridge") ||
            frame.className.contains("de.robv.android.xposed")
        }
    }
}
