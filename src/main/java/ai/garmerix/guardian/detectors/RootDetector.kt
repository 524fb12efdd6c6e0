/*
 * Looks for signs that the device is rooted: known root-manager packages, su binaries and
 * root-related files at fixed paths, a /system mount marked read-write, and build tags naming test
 * or dev keys. detect runs five private checks in a fixed order and adds one Finding, with its own
 * severity, for each check that returns true. It then hands the list to rollUp with the check id,
 * the title and a message for when nothing was found. The checks share only the constant package
 * and path lists, so their order decides nothing but the order of the findings.
 */
package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.Finding
import ai.garmerix.guardian.model.Severity
import ai.garmerix.guardian.model.rollUp
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

object RootDetector {

    private val ROOT_PACKAGES = setOf(
        "com.topjohnwu.magisk",          // Magisk
        "com.kingroot.kinguser",         // KingRoot
        "com.noshufou.android.su",
        "com.koushikdutta.superuser",
        "eu.chainfire.supersu",
        "com.zachspong.temprootremovejb",// TempRoot
        "com.ramdroid.appquarantine",    // AppQuarantine
        "com.formyhm.hideroot"           // Hide-root indicator
    )

    private val SU_PATHS = listOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/system/su",
        "/system/bin/.ext/.su",
        "/system/usr/we-need-root/su-backup",
        "/data/local/su",
        "/data/local/bin/su",
        "/data/local/xbin/su",
        "/su/bin/su"
    )

    private val ROOT_FILES = listOf(
        "/system/app/Superuser.apk",
        "/system/app/SuperSU.apk",
        "/system/etc/init.d/99SuperSUDaemon",
        "/dev/com.koushikdutta.superuser.daemon/",
        "/system/xbin/daemonsu"
    )

    /**
     * Each check is independent. A device with Magisk installed and su in /system/xbin yields two
     * findings, CRITICAL and then HIGH.
     */
    fun detect(context: Context): CheckResult {
        val findings = mutableListOf<Finding>()

        if (checkRootPackages(context))
            findings.add(Finding(Severity.CRITICAL, "Root management app detected (Magisk/SuperSU)"))

        if (checkSuBinary())
            findings.add(Finding(Severity.HIGH, "su binary found in system paths"))

        if (checkRootFiles())
            findings.add(Finding(Severity.HIGH, "Root-related system files detected"))

        if (checkWritableSystemPartition())
            findings.add(Finding(Severity.CRITICAL, "System partition is writable — device is rooted"))

        if (checkBuildTags())
            findings.add(Finding(Severity.MEDIUM, "Build tags indicate test/debug keys — possible rooted environment"))

        return rollUp(
            "root",
            "Root Detection",
            findings,
            "No root indicators found — device is not rooted."
        )
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot find, so a normal return
     * means the package is installed, and any stops at the first hit. Packages not visible to this
     * app on Android 11 and later also look absent here. Other exception types are not caught and
     * leave detect.
     */
    private fun checkRootPackages(context: Context): Boolean {
        val pm = context.packageManager
        return ROOT_PACKAGES.any { pkg ->
            try {
                pm.getPackageInfo(pkg, 0)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    /**
     * exists() returns false rather than throwing when a path cannot be checked, so an unreadable
     * location counts as absent.
     */
    private fun checkSuBinary(): Boolean =
        SU_PATHS.any { File(it).exists() }

    private fun checkRootFiles(): Boolean =
        ROOT_FILES.any { File(it).exists() }

    private fun checkWritableSystemPartition(): Boolean {
        // Any exception, such as exec failing, makes this check report false instead of breaking
        // detect.
        return try {
            // The whole output is read before waitFor, so the child process is not left blocked on
            // a full output pipe. A line such as "/dev/block/dm-0 on /system type ext4
            // (rw,seclabel)" matches through "rw,", while "(ro,seclabel)" does not.
            val mounts = Runtime.getRuntime().exec(arrayOf("mount")).let { proc ->
                val text = proc.inputStream.bufferedReader().readText()
                proc.waitFor()
                text
            }
            // The rw flag must be on the /system mount line itself.
            mounts.lineSequence().any { line ->
                line.contains("on /system") && (line.contains("rw,") || line.contains(" rw "))
            }
        } catch (_: Exception) { false }
    }

    /**
     * Build.TAGS is checked for null before the substring tests. "release-keys" passes, and any
     * value containing "test-keys" or "dev-keys" is flagged.
     */
    private fun checkBuildTags(): Boolean =
        Build.TAGS != null && (Build.TAGS.contains("test-keys") || Build.TAGS.contains("dev-keys"))
}
