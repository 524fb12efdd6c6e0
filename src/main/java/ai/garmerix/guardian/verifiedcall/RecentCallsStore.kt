package ai.garmerix.guardian.verifiedcall

import android.content.Context
import android.content.SharedPreferences

/**
 * "Recent callers" store for VerifiedCall.
 *
 * It reuses the `guardian_callanalysis_prefs` SharedPreferences file under its own key only. If the
 * key was never written, [get] simply returns an empty list.
 *
 * Entries are stored as an ordered, comma-delimited, most-recent-first list.
 */
object RecentCallsStore {

    /**
     * This file is shared with other features; only KEY_RECENT_CALLS is ever read or written here.
     */
    private const val PREFS_NAME = "guardian_callanalysis_prefs"
    private const val KEY_RECENT_CALLS = "verifiedcall_recent_usernames"
    private const val MAX_ENTRIES = 5
    /**
     * A username containing a comma is stored as-is but read back as separate entries.
     */
    private const val DELIMITER = ","

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The stored usernames, most-recent first. Never throws; missing key -> emptyList(). */
    fun get(context: Context): List<String> {
        val raw = try {
            prefs(context).getString(KEY_RECENT_CALLS, null)
        } catch (ignored: Throwable) {
            // Any failure reading prefs is treated as an empty list.
            null
        }
        return parse(raw)
    }

    /**
     * Record [username] as the most-recent call: prepend it, de-dup (a repeat username moves to the
     * top), and cap to 5. Only this store's own key is written.
     */
    fun recordCall(context: Context, username: String) {
        val updated = addToFront(get(context), username)
        try {
            // apply() writes to disk asynchronously; a get() straight after still sees the new
            // list.
            prefs(context).edit()
                .putString(KEY_RECENT_CALLS, updated.joinToString(DELIMITER))
                .apply()
        } catch (ignored: Throwable) { /* ignore — recents are best-effort */ }
    }

    // ---- pure helpers ----

    /** Splits a stored raw string into trimmed, non-blank entries, preserving order. */
    internal fun parse(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        // Entries are trimmed and blanks dropped, e.g. "bob, alice,," gives ["bob", "alice"].
        return raw.split(DELIMITER)
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    /**
     * Returns [existing] with [username] at the front, de-duplicated, capped to 5. If [username] was
     * already present elsewhere it moves to the top instead of appearing twice.
     */
    internal fun addToFront(existing: List<String>, username: String): List<String> {
        // E.g. [a,b,c,d,e] with c gives [c,a,b,d,e]; with f gives [f,a,b,c,d], dropping e.
        return (listOf(username) + existing.filter { it != username }).take(MAX_ENTRIES)
    }
}
