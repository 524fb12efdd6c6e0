package ai.garmerix.guardian.sos

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Device-local set of phone numbers the user has marked "safe".
 *
 * Backed by EncryptedSharedPreferences (same [MasterKey] approach as
 * [NomineeStore]), falling back to plain SharedPreferences when encrypted
 * prefs can't be created.
 *
 * [SafeNumberSet] is the Android-framework-free membership check this store
 * backs ([isSafe]).
 */
object SafeNumberStore {

    private const val FILE_NAME = "guardian_sos_safe_numbers"
    /**
     * The fallback is a separate file, so numbers marked while encrypted prefs failed are not seen
     * once they open again.
     */
    private const val FALLBACK_FILE_NAME = "guardian_sos_safe_numbers_fallback"
    private const val KEY_NUMBERS = "safe_numbers"
    private const val TAG = "SosSafeNumberStore"

    @Volatile
    private var cached: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences {
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val instance = try {
                val masterKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context.applicationContext,
                    FILE_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                Log.w(TAG, "EncryptedSharedPreferences unavailable, falling back to plain prefs", e)
                context.applicationContext.getSharedPreferences(FALLBACK_FILE_NAME, Context.MODE_PRIVATE)
            }
            // Whichever instance was created is kept for the process; creation is not retried.
            cached = instance
            return instance
        }
    }

    /**
     * Any read failure is reported as an empty set, so isSafe then returns false.
     */
    fun getSafeNumbers(context: Context): Set<String> = runCatching {
        prefs(context).getStringSet(KEY_NUMBERS, emptySet()) ?: emptySet()
    }.getOrDefault(emptySet())

    /** Adds [rawNumber] (normalized via [normalizePhoneForMatch]) to the safe set. No-op if it normalizes to blank. */
    fun markSafe(context: Context, rawNumber: String?) {
        // Stored in normalized form so SafeNumberSet.contains can match other formats of the same
        // number.
        val normalized = normalizePhoneForMatch(rawNumber)
        if (normalized.isBlank()) return
        runCatching {
            val current = getSafeNumbers(context)
            // current + normalized builds a new set instead of changing the one getStringSet
            // returned, which SharedPreferences does not allow; an already-present number leaves
            // the set unchanged.
            prefs(context).edit().putStringSet(KEY_NUMBERS, current + normalized).apply()
        }
    }

    /** Removes [rawNumber] (normalized as in [markSafe]) from the safe set. */
    fun unmarkSafe(context: Context, rawNumber: String?) {
        val normalized = normalizePhoneForMatch(rawNumber)
        runCatching { prefs(context).edit().putStringSet(KEY_NUMBERS, getSafeNumbers(context) - normalized).apply() }
    }

    fun isSafe(context: Context, rawNumber: String?): Boolean =
        SafeNumberSet.contains(getSafeNumbers(context), rawNumber)
}
