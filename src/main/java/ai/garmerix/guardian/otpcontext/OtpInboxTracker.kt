/*
 * Keeps a short rolling history of OTP inbox events as a JSON array in app-private
 * SharedPreferences. record adds an event, drops entries older than 45 minutes, sorts newest first
 * and keeps 20. recent returns the unexpired entries and rewrites storage only when some have
 * expired. Every read-filter-write sequence runs under one lock. Storage and parse failures never
 * reach callers: an unreadable value loads as an empty list, and a failed write is only logged.
 */
package ai.garmerix.guardian.otpcontext

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object OtpInboxTracker {
    private const val PREFS_NAME = "guardian_otpcontext_prefs"
    private const val KEY_EVENTS = "otp_inbox_events_json"
    private const val TAG = "OtpInboxTracker"

    /**
     * 45 × 60 × 1000 = 2,700,000 ms; an event exactly this old is still kept because the age
     * checks use <=.
     */
    const val MAX_RETENTION_MS: Long = 45 * 60 * 1000L
    private const val MAX_STORED = 20

    /**
     * Serialises the load-filter-persist steps, so two concurrent record calls cannot both read
     * the old list and have one write drop the other's event.
     */
    private val lock = Any()

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Prunes events older than MAX_RETENTION_MS and caps the list at MAX_STORED before
    // persisting, so stored OTP events never accumulate beyond a short working window.
    fun record(context: Context, event: OtpInboxEvent, nowMillis: Long = System.currentTimeMillis()) {
        synchronized(lock) {
            val current = loadLocked(context)
            // Example: at now, an event stamped now−46 min has age 2,760,000 > 2,700,000 and is
            // dropped. A future timestamp gives a negative age and is kept. Sorting before
            // take(20) means the oldest surplus entries are the ones discarded.
            val pruned = (current + event)
                .filter { nowMillis - it.timestampMillis <= MAX_RETENTION_MS }
                .sortedByDescending { it.timestampMillis }
                .take(MAX_STORED)
            persist(context, pruned)
        }
    }

    fun recent(context: Context, nowMillis: Long = System.currentTimeMillis()): List<OtpInboxEvent> =
        synchronized(lock) {
            val current = loadLocked(context)
            val fresh = current.filter { nowMillis - it.timestampMillis <= MAX_RETENTION_MS }
            // Writes back only when something expired. Unlike record, this neither re-sorts nor
            // caps the list, so it keeps the stored order.
            if (fresh.size != current.size) persist(context, fresh)
            fresh
        }

    fun clearAll(context: Context) {
        synchronized(lock) {
            runCatching { prefs(context).edit().remove(KEY_EVENTS).apply() }
                .onFailure { Log.w(TAG, "failed to clear OTP inbox tracker state", it) }
        }
    }

    /**
     * Caller must already hold lock. Any exception from preferences access or JSON parsing yields
     * an empty list, so the next record overwrites the unreadable value.
     */
    private fun loadLocked(context: Context): List<OtpInboxEvent> =
        runCatching { decodeAll(prefs(context).getString(KEY_EVENTS, null)) }.getOrDefault(emptyList())

    private fun persist(context: Context, events: List<OtpInboxEvent>) {
        runCatching { prefs(context).edit().putString(KEY_EVENTS, encodeAll(events)).apply() }
            .onFailure { Log.w(TAG, "failed to persist OTP inbox tracker state", it) }
    }

    /**
     * Enums are stored by name so decodeAll can restore them with valueOf; renaming a constant
     * makes old entries skip (category) or read as SMS (source).
     */
    private fun encodeAll(events: List<OtpInboxEvent>): String {
        val array = JSONArray()
        events.forEach { event ->
            array.put(JSONObject().apply {
                put("category", event.category.name)
                put("timestampMillis", event.timestampMillis)
                put("source", event.source.name)
                put("headerVerified", event.headerVerified)
            })
        }
        return array.toString()
    }

    /**
     * Malformed JSON throws here and is caught by loadLocked. A missing timestampMillis reads as
     * 0, so that event is far past retention and is pruned.
     */
    private fun decodeAll(raw: String?): List<OtpInboxEvent> {
        if (raw.isNullOrBlank()) return emptyList()
        val array = JSONArray(raw)
        return buildList {
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // An unrecognised category skips the event; an unrecognised source falls back to SMS.
                val category = runCatching { OtpCategory.valueOf(obj.optString("category")) }.getOrNull()
                    ?: continue
                val source = runCatching { OtpSource.valueOf(obj.optString("source")) }
                    .getOrDefault(OtpSource.SMS)
                add(
                    OtpInboxEvent(
                        category = category,
                        timestampMillis = obj.optLong("timestampMillis"),
                        source = source,
                        headerVerified = obj.optBoolean("headerVerified", false),
                    )
                )
            }
        }
    }
}
