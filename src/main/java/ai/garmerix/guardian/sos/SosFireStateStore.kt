package ai.garmerix.guardian.sos

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray

/**
 * Persists the on-device SOS trigger state: when a CRITICAL auto-notify last fired (for the
 * 30-day rate limit), an explicit re-arm flag, the protected user's name and the most recent
 * alert ids.
 *
 * The state is kept in `EncryptedSharedPreferences`. If the encrypted store cannot be created,
 * a plain `SharedPreferences` file is used instead so the feature keeps working.
 */
object SosFireStateStore {
    private const val TAG = "SosFireStateStore"
    private const val FILE_NAME = "guardian_sos_fire_state"
    private const val FALLBACK_FILE_NAME = "guardian_sos_fire_state_fallback"
    private const val KEY_LAST_FIRE = "last_auto_notify_at_millis"
    private const val KEY_REARM = "rearm_requested"
    private const val KEY_PROTECTED_USER_NAME = "protected_user_name"
    private const val KEY_RECENT_ALERT_IDS = "recent_alert_ids_json"

    @Volatile private var cached: SharedPreferences? = null

    /**
     * Builds the preferences once per process: the encrypted store if it can be created,
     * otherwise the plain fallback file. Whichever is built is cached and reused by every later
     * call.
     */
    private fun prefs(context: Context): SharedPreferences {
        // Fast path without locking; @Volatile lets other threads see an instance already built.
        cached?.let { return it }
        return synchronized(this) {
            // Re-checked under the lock so threads that both missed the fast path build only one
            // store.
            cached ?: run {
                val encrypted = try {
                    val appCtx = context.applicationContext
                    val masterKey = MasterKey.Builder(appCtx)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build()
                    EncryptedSharedPreferences.create(
                        appCtx,
                        FILE_NAME,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "EncryptedSharedPreferences unavailable, falling back to plain prefs", e)
                    // A separate file name keeps the plain values apart from the encrypted store's
                    // file.
                    context.applicationContext.getSharedPreferences(FALLBACK_FILE_NAME, Context.MODE_PRIVATE)
                }
                // The fallback is cached too, so the encrypted store is not retried until the
                // process restarts.
                encrypted.also { cached = it }
            }
        }
    }

    /** Epoch-millis of the most recent CRITICAL auto-notify, or null if none ever fired. */
    fun getLastAutoNotifyAtMillis(context: Context): Long? =
        runCatching { prefs(context).getLong(KEY_LAST_FIRE, -1L).let { if (it < 0) null else it } }
            .getOrNull()

    /**
     * A negative atMillis reads back as null, because the getter treats values below zero as never
     * fired.
     */
    fun setLastAutoNotifyAtMillis(context: Context, atMillis: Long) {
        runCatching { prefs(context).edit().putLong(KEY_LAST_FIRE, atMillis).apply() }
    }

    /** Sets the re-arm flag, which [consumeRearmFlag] reports and clears once. */
    fun requestRearm(context: Context) {
        runCatching { prefs(context).edit().putBoolean(KEY_REARM, true).apply() }
    }

    /** Returns true once if a re-arm was requested, then clears the flag. */
    fun consumeRearmFlag(context: Context): Boolean {
        // A read failure counts as not requested, and the flag is then left untouched.
        val requested = runCatching { prefs(context).getBoolean(KEY_REARM, false) }.getOrDefault(false)
        if (requested) runCatching { prefs(context).edit().putBoolean(KEY_REARM, false).apply() }
        return requested
    }

    /**
     * Null both when no name was ever stored and when the store cannot be read.
     */
    fun getProtectedUserName(context: Context): String? =
        runCatching { prefs(context).getString(KEY_PROTECTED_USER_NAME, null) }.getOrNull()

    fun setProtectedUserName(context: Context, name: String) {
        runCatching { prefs(context).edit().putString(KEY_PROTECTED_USER_NAME, name).apply() }
    }

    /** Appends [alertId] to the stored alert ids, keeping only the ten most recent. */
    fun recordAlertId(context: Context, nomineeId: String, alertId: String) {
        // Any read or write failure is swallowed and the id is simply not recorded.
        runCatching {
            val existing = getRecentAlertIds(context)
            // With ten ids stored, adding one gives eleven and the oldest is dropped, e.g. [a..j]
            // + k becomes [b..k].
            val updated = (existing + alertId).takeLast(10)
            prefs(context).edit().putString(KEY_RECENT_ALERT_IDS, JSONArray(updated).toString()).apply()
        }
    }

    fun getRecentAlertIds(context: Context): List<String> {
        val raw = runCatching { prefs(context).getString(KEY_RECENT_ALERT_IDS, null) }.getOrNull()
            ?: return emptyList()
        // Stored text that is not a valid JSON array yields an empty list rather than an error.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.optString(it) }
        }.getOrDefault(emptyList())
    }
}
