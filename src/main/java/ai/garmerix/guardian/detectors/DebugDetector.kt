/*
 * Checks the running app for three debugging signs and adds one Finding per sign found: a Java
 * debugger connected or being waited for (CRITICAL), a nonzero TracerPid in /proc/self/status
 * (CRITICAL), and the debuggable flag in the app's own ApplicationInfo (MEDIUM). The list,
 * possibly empty, goes to rollUp under the id "debugger", along with a message for when nothing is
 * found.
 */
package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.Finding
import ai.garmerix.guardian.model.Severity
import ai.garmerix.guardian.model.rollUp
import android.content.Context
import android.os.Debug
import java.io.File

object DebugDetector {

    fun detect(context: Context): CheckResult {
        val findings = buildList {
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                add(Finding(Severity.CRITICAL, "Java debugger (JDWP) connected"))
            }
            if (checkTracerPid()) {
                add(Finding(Severity.CRITICAL, "Native debugger attached (TracerPid != 0)"))
            }
            if (isDebuggableBuild(context)) {
                add(Finding(Severity.MEDIUM, "App built with debuggable=true"))
            }
        }
        return rollUp("debugger", "Debugger Detection", findings,
            "No debugger attached to this app.")
    }

    /**
     * Reads this process's TracerPid line. For example, "TracerPid:\t1234" gives 1234 and so true.
     * A missing line, a non-numeric value or any read error gives false.
     */
    private fun checkTracerPid(): Boolean = try {
        File("/proc/self/status").readText()
            .lines()
            .firstOrNull { it.startsWith("TracerPid:") }
            ?.substringAfter(":")
            ?.trim()
            ?.toIntOrNull()
            ?.let { it != 0 } ?: false
    } catch (_: Exception) { false }

    private fun isDebuggableBuild(context: Context): Boolean =
        (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
