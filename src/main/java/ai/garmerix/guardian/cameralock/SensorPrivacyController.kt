package ai.garmerix.guardian.cameralock

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

/**
 * Camera blackout through the hidden SensorPrivacyManager, reached by
 * reflection. The call usually needs a privileged build; when it fails,
 * callers fall back to the accessibility path.
 */
object SensorPrivacyController {

    private const val TAG = "SensorPrivacy"

    // Service name registered via Context.SENSOR_PRIVACY_SERVICE.
    private const val SENSOR_PRIVACY_SERVICE = "sensor_privacy"

    // SensorPrivacyManager.Sensors values.
    private const val SENSOR_CAMERA = 2
    private const val SENSOR_MICROPHONE = 1

    // Mirrors SensorPrivacyManager source "other"; passed as the originator
    // id to the setters that take a source.
    private const val SOURCE_OTHER = 5

    /**
     * Volatile so a value written by one thread is seen by others; concurrent first calls may each
     * probe.
     */
    @Volatile private var availableCache: Boolean? = null

    /** True if the sensor privacy service is reachable. The result is cached. */
    fun isAvailable(context: Context): Boolean {
        // Once a value is cached, this returns it without probing again; only setCameraBlackout
        // rewrites it later.
        availableCache?.let { return it }
        val available = runCatching {
            val mgr = context.applicationContext.getSystemService(SENSOR_PRIVACY_SERVICE)
            mgr != null
        }.getOrElse { false }
        availableCache = available
        Log.i(TAG, "isAvailable probe result=$available")
        return available
    }

    /**
     * Enable / disable camera blackout. Returns `true` if one of the setters
     * applied the call, `false` if the service is missing or every setter
     * fails.
     */
    @SuppressLint("PrivateApi")
    fun setCameraBlackout(context: Context, enabled: Boolean): Boolean {
        val mgr = runCatching {
            context.applicationContext.getSystemService(SENSOR_PRIVACY_SERVICE)
        }.getOrNull()
        if (mgr == null) {
            Log.i(TAG, "SensorPrivacy not available — needs privileged build; falling back to accessibility")
            // Updating the cache here keeps isAvailable in line with the latest lookup of the
            // service.
            availableCache = false
            return false
        }
        availableCache = true
        val cls = mgr.javaClass

        // Try the known setter signatures in turn. Each is best-effort —
        // a missing method or a SecurityException falls through to the next,
        // and finally to `false`.
        return runCatching {
            // Order matters: the first setter that returns without throwing wins, and each
            // recoverCatching block runs only when every earlier one threw. A missing method
            // throws NoSuchMethodException, and a rejection inside the call arrives wrapped in
            // InvocationTargetException.
            val m = cls.getMethod(
                "setSensorPrivacy",
                Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
            )
            m.invoke(mgr, SENSOR_CAMERA, enabled)
            Log.i(TAG, "setCameraBlackout(enabled=$enabled) applied via setSensorPrivacy(sensor,enable)")
            true
        }.recoverCatching {
            val m = cls.getMethod(
                "setSensorPrivacy",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
            )
            // Argument order (source, sensor, enable) must match the parameter types passed to
            // getMethod above.
            m.invoke(mgr, SOURCE_OTHER, SENSOR_CAMERA, enabled)
            Log.i(TAG, "setCameraBlackout(enabled=$enabled) applied via setSensorPrivacy(source,sensor,enable)")
            true
        }.recoverCatching {
            val m = cls.getMethod(
                "setSensorPrivacyForProfileGroup",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
            )
            m.invoke(mgr, SOURCE_OTHER, SENSOR_CAMERA, enabled)
            Log.i(TAG, "setCameraBlackout(enabled=$enabled) applied via setSensorPrivacyForProfileGroup(source,sensor,enable)")
            true
        }.getOrElse {
            Log.i(TAG, "SensorPrivacy not available — needs privileged build; falling back to accessibility")
            false
        }
    }
}
