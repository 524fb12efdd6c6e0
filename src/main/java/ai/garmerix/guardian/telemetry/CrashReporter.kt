package ai.garmerix.guardian.telemetry

import android.app.Application
import android.util.Log
import java.io.File

/**
 * Keeps a record of uncaught crashes. [install] writes each crash to a file under the app's files
 * directory before the process dies; [flushPending] reports the files left by earlier runs on the
 * next start and removes them.
 */
object CrashReporter {
    private const val TAG = "CrashReporter"
    private const val DIR_NAME = "crash_reports"

    private fun dir(app: Application) = File(app.filesDir, DIR_NAME)

    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val d = dir(app).apply { mkdirs() }
                File(d, "crash-${System.currentTimeMillis()}.txt")
                    .writeText("thread=${thread.name}\n${Log.getStackTraceString(error)}")
            }
            // The platform's handler still ends the process as usual.
            previous?.uncaughtException(thread, error)
        }
    }

    fun flushPending(app: Application) {
        val files = dir(app).listFiles()?.sortedBy { it.name } ?: return
        for (f in files) {
            runCatching { Log.e(TAG, "crash of an earlier run (${f.name}):\n${f.readText()}") }
            f.delete()
        }
    }
}
