package ai.garmerix.guardian.callanalysis

import android.util.Log

/** Detection events written to logcat as `t=+<ms since session start> <event> key=value ...`. */
object DetectionTelemetry {
    private const val TAG = "DetectionTelemetry"

    @Volatile
    private var sessionStartMillis = 0L

    /** Starts a new session: later events are timed from [startMillis]. */
    fun session(startMillis: Long) {
        sessionStartMillis = startMillis
        Log.i(TAG, "session start=$startMillis")
    }

    fun emit(event: String, vararg fields: Pair<String, String>) {
        val t = if (sessionStartMillis == 0L) 0L else System.currentTimeMillis() - sessionStartMillis
        Log.i(TAG, "t=+${t}ms $event" + fields.joinToString("") { " ${it.first}=${it.second}" })
    }
}
