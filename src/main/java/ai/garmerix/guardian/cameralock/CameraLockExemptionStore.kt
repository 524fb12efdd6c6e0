/*
 * Keeps a set of caller-label entries and a call-protection switch in one private
 * SharedPreferences file, reached through this singleton. Every access is wrapped in try/catch.
 * Failed reads fall back to an empty list or to true, and failed writes are dropped silently.
 * isExempt reads the entries through list.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

object CameraLockExemptionStore {
    private const val PREFS_NAME = "camera_lock_exemptions"
    private const val KEY_ENTRIES = "entries"
    private const val KEY_PROTECT_ALL_CALLS = "protect_all_calls"

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Master switch for call protection. ON by default, and also when the
     * preference can't be read.
     */
    fun isProtectAllCallsEnabled(context: Context): Boolean {
        return try {
            prefs(context).getBoolean(KEY_PROTECT_ALL_CALLS, true)
        } catch (_: Throwable) {
            true
        }
    }

    fun setProtectAllCallsEnabled(context: Context, enabled: Boolean) {
        try {
            prefs(context).edit().putBoolean(KEY_PROTECT_ALL_CALLS, enabled).apply()
        } catch (_: Throwable) {
        }
    }

    fun list(context: Context): List<String> {
        return try {
            // getStringSet can return null, so the result falls back to an empty set; sorting
            // gives callers a stable order.
            val set = prefs(context).getStringSet(KEY_ENTRIES, emptySet()) ?: emptySet()
            set.sorted()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    fun add(context: Context, entry: String) {
        val trimmed = entry.trim()
        // Input that is blank after trimming, such as "  ", is never stored.
        if (trimmed.isEmpty()) return
        try {
            // A mutable copy is edited instead of the set returned by getStringSet, which
            // SharedPreferences says must not be modified.
            val set = prefs(context).getStringSet(KEY_ENTRIES, emptySet())?.toMutableSet()
                ?: mutableSetOf()
            set.add(trimmed)
            prefs(context).edit().putStringSet(KEY_ENTRIES, set).apply()
        } catch (_: Throwable) {
        }
    }

    fun remove(context: Context, entry: String) {
        try {
            val set = prefs(context).getStringSet(KEY_ENTRIES, emptySet())?.toMutableSet()
                ?: mutableSetOf()
            // The entry is not trimmed here, so add(" Mom ") stores "Mom" but remove(" Mom ")
            // removes nothing.
            set.remove(entry)
            prefs(context).edit().putStringSet(KEY_ENTRIES, set).apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * Case-insensitive substring match of the stored entries against the caller label.
     */
    fun isExempt(context: Context, callerLabel: String): Boolean {
        val needle = callerLabel.lowercase(Locale.getDefault())
        if (needle.isBlank()) return false
        return list(context).any { entry ->
            val e = entry.lowercase(Locale.getDefault())
            // Blank entries are skipped, since an empty string would be contained in every label;
            // for example, the entry "mom" matches the label "Mom Cell".
            e.isNotBlank() && needle.contains(e)
        }
    }
}
