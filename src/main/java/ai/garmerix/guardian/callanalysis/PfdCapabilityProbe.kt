package ai.garmerix.guardian.callanalysis

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * Whether the speech recogniser can read its audio from a pipe (EXTRA_AUDIO_SOURCE) on this
 * device, as learnt from earlier calls. The finding is kept per device build and recogniser
 * version, so an update of either probes again.
 */
object PfdCapabilityProbe {
    private const val TAG = "CallAnalysis"
    private const val PREFS_NAME = "guardian_pfd_probe_prefs"
    private const val KEY_UNSUPPORTED_FOR = "unsupported_for"

    /** false once the pipe was found unusable for the current device + recogniser; null if not known. */
    fun isSupported(ctx: Context): Boolean? {
        val key = prefs(ctx).getString(KEY_UNSUPPORTED_FOR, null) ?: return null
        return if (key == probeKey(ctx)) false else null
    }

    /**
     * Signal A: the pipe accepted audio and then stopped being read — the recogniser does not
     * consume EXTRA_AUDIO_SOURCE here. Later calls skip shared capture.
     */
    fun reportSignalA(ctx: Context) {
        val key = probeKey(ctx)
        Log.w(TAG, "[PfdProbe] Signal A — EXTRA_AUDIO_SOURCE unsupported for $key")
        prefs(ctx).edit().putString(KEY_UNSUPPORTED_FOR, key).apply()
    }

    private fun probeKey(ctx: Context): String {
        val recognizerVersion = runCatching {
            val component = Settings.Secure.getString(ctx.contentResolver, "voice_recognition_service")
                ?.let(ComponentName::unflattenFromString) ?: return@runCatching "none"
            val info = ctx.packageManager.getPackageInfo(component.packageName, 0)
            "${component.packageName}@${info.longVersionCode}"
        }.getOrDefault("unknown")
        return "${Build.FINGERPRINT}|$recognizerVersion"
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
