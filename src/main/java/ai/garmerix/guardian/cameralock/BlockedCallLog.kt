/*
 * Keeps a newest-first list of blocked-call entries in memory and mirrors it to private
 * SharedPreferences as a JSON array. ensureLoaded fills the in-memory flow from disk once. record
 * calls it first, then, under the same lock, prepends an entry, trims the list, publishes it to
 * observers and persists it. encodeAll and decodeAll are the two halves of the stored format and
 * must use the same field names.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thread-safe, persisting log of blocked calls.
 *
 * Retention: the newest [MAX_STORED] entries.
 *
 * Persisted to `guardian_camera_lock_blocked_calls` as a SharedPreferences JSON blob,
 * written on every mutation. The in-memory [StateFlow] is the fast path.
 *
 * De-dup guard: [record] silently drops a second event for the same
 * (packageName, callerLabel) pair within [DEDUPE_WINDOW_MS] to prevent a noisy
 * event burst from flooding the timeline.
 */
object BlockedCallLog {

    private const val TAG = "BlockedCallLog"
    private const val PREFS_NAME = "guardian_camera_lock_blocked_calls"
    private const val KEY_ENTRIES = "entries_json"
    private const val MAX_STORED = 50
    private const val DEDUPE_WINDOW_MS = 10_000L

    private val lock = Any()
    private val _entries = MutableStateFlow<List<BlockedCallEntry>>(emptyList())
    val entries: StateFlow<List<BlockedCallEntry>> = _entries.asStateFlow()

    @Volatile
    private var loaded: Boolean = false

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Load entries from disk on first call. Safe to call from any thread/context. */
    fun ensureLoaded(context: Context) {
        // Unlocked fast path; the volatile flag makes a true value set inside the lock visible
        // here, and the re-check inside the lock stops two racing threads from both decoding.
        if (loaded) return
        synchronized(lock) {
            if (loaded) return
            // An unreadable blob becomes an empty list and loaded is still set, so it is not
            // retried; the next record overwrites it.
            _entries.value = runCatching {
                decodeAll(prefs(context).getString(KEY_ENTRIES, null))
            }.getOrDefault(emptyList())
            loaded = true
        }
    }

    fun record(context: Context, callerLabel: String?, packageName: String) {
        ensureLoaded(context)
        val label = callerLabel?.trim()?.takeIf { it.isNotBlank() } ?: "Unknown caller"
        val now = System.currentTimeMillis()
        synchronized(lock) {
            val current = _entries.value
            // Only the newest entry is compared, so a repeat is dropped only if no other call came
            // in between; the same pair at 0 ms and 9,999 ms is dropped, at 10,000 ms it is kept.
            val recent = current.firstOrNull()
            if (recent != null && recent.callerLabel == label &&
                recent.packageName == packageName &&
                now - recent.timestampMillis < DEDUPE_WINDOW_MS
            ) {
                // De-dup noisy bursts.
                Log.i(TAG, "record: deduped repeat ($packageName, $label) within ${DEDUPE_WINDOW_MS}ms")
                return
            }
            // Prepending keeps the list newest-first; with 50 entries stored, the 51 combined are
            // cut to 50, losing the oldest.
            val next = buildList(MAX_STORED) {
                add(
                    BlockedCallEntry(
                        id = UUID.randomUUID().toString(),
                        callerLabel = label,
                        packageName = packageName,
                        timestampMillis = now
                    )
                )
                addAll(current)
            }.take(MAX_STORED)
            _entries.value = next
            persist(context, next)
        }
    }

    private fun persist(context: Context, entries: List<BlockedCallEntry>) {
        runCatching {
            prefs(context)
                .edit()
                .putString(KEY_ENTRIES, encodeAll(entries))
                .apply()
        }.onFailure { e ->
            Log.w(TAG, "failed to persist blocked call log", e)
        }
    }

    private fun encodeAll(list: List<BlockedCallEntry>): String {
        val arr = JSONArray()
        list.forEach { e ->
            arr.put(
                JSONObject().apply {
                    put("id", e.id)
                    put("callerLabel", e.callerLabel)
                    put("packageName", e.packageName)
                    put("timestampMillis", e.timestampMillis)
                }
            )
        }
        return arr.toString()
    }

    private fun decodeAll(raw: String?): List<BlockedCallEntry> {
        // Null or blank means nothing was stored yet; malformed JSON throws here and ensureLoaded
        // catches it.
        if (raw.isNullOrBlank()) return emptyList()
        val arr = JSONArray(raw)
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Missing fields decode as empty strings or a 0 timestamp, and a missing id gets a
                // fresh random one.
                add(
                    BlockedCallEntry(
                        id = obj.optString("id", UUID.randomUUID().toString()),
                        callerLabel = obj.optString("callerLabel"),
                        packageName = obj.optString("packageName"),
                        timestampMillis = obj.optLong("timestampMillis")
                    )
                )
            }
        }
    }
}
