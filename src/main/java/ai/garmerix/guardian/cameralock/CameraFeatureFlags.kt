package ai.garmerix.guardian.cameralock

import android.content.Context
import android.content.SharedPreferences

/**
 * Feature flags for the camera lock, stored in SharedPreferences.
 *
 * [routeAudioToEarpiece]: route in-call audio to the earpiece. Off by default.
 *
 * [legacyDeviceOwnerCameraLock]: device-owner camera lock. Off by default.
 */
object CameraFeatureFlags {
    private const val PREFS = "camera_feature_flags"
    /**
     * These key strings are stored on disk; renaming one resets that flag to off.
     */
    private const val KEY_EARPIECE = "route_audio_to_earpiece"
    private const val KEY_LEGACY_DO = "legacy_device_owner_camera_lock"

    /**
     * Every read is wrapped so that a preferences failure reads as false, which means the feature
     * is off.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- legacy_device_owner_camera_lock ----

    fun legacyDeviceOwnerCameraLock(context: Context): Boolean =
        runCatching { prefs(context).getBoolean(KEY_LEGACY_DO, false) }.getOrDefault(false)

    /**
     * apply() writes asynchronously, so a success Result only means the edit was queued.
     */
    fun setLegacyDeviceOwnerCameraLock(context: Context, enabled: Boolean): Result<Unit> =
        runCatching { prefs(context).edit().putBoolean(KEY_LEGACY_DO, enabled).apply() }

    // ---- route_audio_to_earpiece ----

    fun routeAudioToEarpiece(context: Context): Boolean =
        runCatching { prefs(context).getBoolean(KEY_EARPIECE, false) }.getOrDefault(false)

    /**
     * As above, success means queued, not yet written to disk.
     */
    fun setRouteAudioToEarpiece(context: Context, enabled: Boolean): Result<Unit> =
        runCatching { prefs(context).edit().putBoolean(KEY_EARPIECE, enabled).apply() }
}
