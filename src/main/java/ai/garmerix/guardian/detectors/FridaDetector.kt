/*
 * Runs three separate probes for Frida: a loopback TCP connect to port 27042, a text search of
 * this process's memory maps, and a search of `ps` output. Each hit adds one critical finding, and
 * rollUp gets the findings with an id, a title and a message for when the list is empty. Each
 * probe returns false on any exception, so a probe that fails counts as no detection.
 */
package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.Finding
import ai.garmerix.guardian.model.Severity
import ai.garmerix.guardian.model.rollUp
import java.io.File
import java.net.Socket

/**
 * Detects Frida dynamic instrumentation framework
 * via its default port 27042, /proc/self/maps and a process scan.
 */
internal object FridaDetector {

    private val FRIDA_LIBS = listOf("libfrida-agent.so", "libfrida-gadget.so", "re.frida.server")
    private val FRIDA_PROCESSES = listOf("frida-server", "frida-agent", "frida-gadget")

    fun detect(): CheckResult {
        val details = mutableListOf<Finding>()

        if (checkFridaPort()) {
            details.add(Finding(Severity.CRITICAL, "Frida server listening on default port 27042"))
        }

        if (checkFridaMaps()) {
            details.add(Finding(Severity.CRITICAL, "Frida native library found in process memory maps"))
        }

        if (checkFridaProcesses()) {
            details.add(Finding(Severity.CRITICAL, "Frida process detected in running processes"))
        }

        return rollUp(
            "frida",
            "Instrumentation (Frida) Detection",
            details,
            "No Frida instrumentation framework detected.",
        )
    }

    private fun checkFridaPort(): Boolean {
        return try {
            // A completed connection alone counts as a hit; nothing is sent or read, and use
            // closes the socket at once.
            Socket("127.0.0.1", 27042).use {
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun checkFridaMaps(): Boolean {
        return try {
            val maps = File("/proc/self/maps").readText()
            // Plain substring match over the whole maps text, so any mapped path containing a
            // listed name matches.
            FRIDA_LIBS.any { maps.contains(it) }
        } catch (_: Exception) {
            false
        }
    }

    private fun checkFridaProcesses(): Boolean {
        return try {
            val process = Runtime.getRuntime().exec("ps")
            // Reading the output before waitFor keeps the child from stalling on a full pipe
            // buffer.
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor()
            // The exit code is ignored; only the output text decides the result.
            FRIDA_PROCESSES.any { output.contains(it) }
        } catch (_: Exception) {
            false
        }
    }
}
