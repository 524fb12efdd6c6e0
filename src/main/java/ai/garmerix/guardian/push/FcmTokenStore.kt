package ai.garmerix.guardian.push

import android.content.Context
import android.content.SharedPreferences

/**
 * FCM token persistence.
 *
 * Backs onto the `guardian_callanalysis_prefs` SharedPreferences file under a
 * single key. All access is wrapped in `runCatching` and never throws into the
 * caller.
 *
 * No Firebase/FCM types appear here: this stores a plain `String?` token.
 */
object FcmTokenStore {

    private const val PREFS_NAME = "guardian_callanalysis_prefs"
    private const val KEY_FCM_TOKEN = "push_fcm_token"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Returns the persisted token, or null when none has been stored yet / storage failed. */
    fun get(context: Context): String? =
        runCatching { prefs(context).getString(KEY_FCM_TOKEN, null) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }

    /**
     * Persist [token]. A blank token is rejected (returns false) so it never
     * overwrites a previously stored token. Returns true on success, false on
     * failure/blank.
     */
    fun set(context: Context, token: String): Boolean {
        if (token.isBlank()) return false
        return runCatching {
            // apply() writes asynchronously, so true means the edit was queued, not that it
            // reached disk.
            prefs(context).edit().putString(KEY_FCM_TOKEN, token).apply()
            true
        }.getOrDefault(false)
    }

    /**
     * True when a (re-)registration is warranted for [newToken]: it is non-blank
     * AND it differs from [oldToken].
     */
    fun shouldReRegister(oldToken: String?, newToken: String?): Boolean =
        !newToken.isNullOrBlank() && newToken != oldToken
}
