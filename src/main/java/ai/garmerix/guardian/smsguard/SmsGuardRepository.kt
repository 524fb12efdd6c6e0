/*
 * Keeps a list of flagged SMS summaries and a count of analyzed messages as StateFlows. Both are
 * mirrored into one private SharedPreferences file, the list as a JSON array string and the count
 * as an int. Every mutating method first calls ensureLoaded, which reads disk at most once per
 * process. It then changes the flow under the shared lock and writes the new state back with
 * apply(). recordFlagged reduces an analysis result to plain strings, puts it first in the list
 * and trims the list to MAX_STORED. Failed reads fall back to empty or zero, and failed writes are
 * logged, never thrown.
 */
package ai.garmerix.guardian.smsguard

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
 * SharedPreferences-backed repository for SMS Guard data.
 *
 * It is a singleton `object`, so [flagged] / [analyzedCount] persist for the
 * lifetime of the app process and are shared by every caller.
 *
 * Only fields derived from [SmsAnalysisResult] are stored: sender, categories,
 * matched phrases, entities, flagged link hosts and reasons. No message body is
 * kept in this store.
 */
object SmsGuardRepository {

    private const val PREFS_NAME = "guardian_smsguard_prefs"
    /**
     * Data saved under these key names is lost if they change, and decodeAll expects this key to
     * hold a JSON array string.
     */
    private const val KEY_FLAGGED = "flagged_messages_json"
    private const val KEY_ANALYZED_COUNT = "analyzed_count"
    private const val TAG = "SmsGuardRepository"

    /** Cap the stored list so the blob can't grow without bound. */
    private const val MAX_STORED = 200

    /**
     * Replaced only while holding lock; outside callers see it through the read-only flagged view.
     */
    private val _flagged = MutableStateFlow<List<FlaggedSms>>(emptyList())
    val flagged: StateFlow<List<FlaggedSms>> = _flagged.asStateFlow()

    private val _analyzedCount = MutableStateFlow(0)
    val analyzedCount: StateFlow<Int> = _analyzedCount.asStateFlow()

    /**
     * Volatile lets the unlocked check in ensureLoaded see a true value set by another thread
     * without taking the lock.
     */
    @Volatile private var loaded = false
    private val lock = Any()

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Hydrate both flows from disk once. Paths degrade gracefully on error. */
    fun ensureLoaded(context: Context) {
        if (loaded) return
        synchronized(lock) {
            // Checked a second time under the lock, so two threads that both passed the first
            // check still load only once.
            if (loaded) return
            val p = prefs(context)
            // If the stored value is not an int, the count falls back to 0 instead of crashing.
            _analyzedCount.value = runCatching { p.getInt(KEY_ANALYZED_COUNT, 0) }.getOrDefault(0)
            // A malformed blob gives an empty list, and that blob stays on disk until the next
            // persist overwrites it.
            _flagged.value = runCatching { decodeAll(p.getString(KEY_FLAGGED, null)) }
                .getOrDefault(emptyList())
            loaded = true
        }
    }

    /** Count one inbound message as analyzed. */
    fun recordAnalyzed(context: Context) {
        ensureLoaded(context)
        synchronized(lock) {
            // Reading and incrementing under the lock stops concurrent calls from losing
            // increments.
            val next = _analyzedCount.value + 1
            _analyzedCount.value = next
            runCatching { prefs(context).edit().putInt(KEY_ANALYZED_COUNT, next).apply() }
                .onFailure { Log.w(TAG, "failed to persist analyzed count", it) }
        }
    }

    /**
     * Record a flagged SMS built from the fields of [result]; the newest entry
     * goes first and the list is capped at [MAX_STORED].
     */
    fun recordFlagged(context: Context, result: SmsAnalysisResult): FlaggedSms {
        ensureLoaded(context)
        // Built outside the lock because it depends only on result. Matched phrases are
        // deduplicated and capped at 20, so a phrase matched by two categories is stored once.
        val entry = FlaggedSms(
            id = UUID.randomUUID().toString(),
            timestampMillis = result.timestampMillis,
            sender = result.sender,
            senderKind = result.senderSignal.kind.name,
            severity = result.severity.name,
            categories = result.categoryResults
                .filter { it.matched }
                .map { it.category.name },
            matchedPhrases = result.categoryResults
                .filter { it.matched }
                .flatMap { r -> r.matches.map { m -> m.phrase } }
                .distinct()
                .take(20),
            entities = result.entities.map { e ->
                StoredEntity(type = e.type.name, text = e.text)
            },
            linkHosts = result.linkAnalyses
                .filter { it.hasAnyFlag }
                .map { it.host },
            reasons = result.reasons,
        )
        synchronized(lock) {
            // With 200 entries already stored, the new one goes first and the oldest (last) is
            // dropped, leaving 200.
            val merged = (listOf(entry) + _flagged.value).take(MAX_STORED)
            _flagged.value = merged
            // Persisting inside the lock keeps writes in the same order as flow updates.
            persist(context, merged)
        }
        return entry
    }

    /** Delete one flagged entry by id. */
    fun delete(context: Context, id: String) {
        ensureLoaded(context)
        synchronized(lock) {
            // An unknown id leaves the list unchanged, but the list is still rewritten to disk.
            val next = _flagged.value.filterNot { it.id == id }
            _flagged.value = next
            persist(context, next)
        }
    }

    /** Clear everything — all flagged entries AND the analyzed count. */
    fun clearAll(context: Context) {
        ensureLoaded(context)
        synchronized(lock) {
            _flagged.value = emptyList()
            _analyzedCount.value = 0
            // Both changes go through one editor, so they are applied together.
            runCatching {
                prefs(context).edit()
                    .remove(KEY_FLAGGED)
                    .putInt(KEY_ANALYZED_COUNT, 0)
                    .apply()
            }.onFailure { Log.w(TAG, "failed to clear stored SMS guard data", it) }
        }
    }

    /**
     * Re-encodes the whole list on every change; apply() writes asynchronously.
     */
    private fun persist(context: Context, flagged: List<FlaggedSms>) {
        runCatching {
            prefs(context).edit().putString(KEY_FLAGGED, encodeAll(flagged)).apply()
        }.onFailure { Log.w(TAG, "failed to persist flagged SMS list", it) }
    }

    // --- JSON encode/decode ----------------------------------------------------

    private fun encodeAll(flagged: List<FlaggedSms>): String {
        val arr = JSONArray()
        flagged.forEach { f ->
            arr.put(
                JSONObject().apply {
                    put("id", f.id)
                    put("timestampMillis", f.timestampMillis)
                    put("sender", f.sender)
                    put("senderKind", f.senderKind)
                    put("severity", f.severity)
                    put("categories", JSONArray(f.categories))
                    put("matchedPhrases", JSONArray(f.matchedPhrases))
                    put(
                        "entities",
                        JSONArray(
                            f.entities.map { e ->
                                JSONObject().put("type", e.type).put("text", e.text)
                            },
                        ),
                    )
                    put("linkHosts", JSONArray(f.linkHosts))
                    put("reasons", JSONArray(f.reasons))
                },
            )
        }
        return arr.toString()
    }

    private fun decodeAll(raw: String?): List<FlaggedSms> {
        // A null value (key never written) or a blank one means no entries.
        if (raw.isNullOrBlank()) return emptyList()
        // Malformed JSON throws here; ensureLoaded catches it and discards the whole list, not
        // just the bad entry.
        val arr = JSONArray(raw)
        return List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            fun strList(key: String): List<String> {
                // A missing array gives an empty list, not an error.
                val a = o.optJSONArray(key) ?: return emptyList()
                return List(a.length()) { j -> a.getString(j) }
            }
            val entities = o.optJSONArray("entities")?.let { ea ->
                List(ea.length()) { j ->
                    val e = ea.getJSONObject(j)
                    // optString returns an empty string for a missing field.
                    StoredEntity(type = e.optString("type"), text = e.optString("text"))
                }
            } ?: emptyList()
            FlaggedSms(
                id = o.optString("id", UUID.randomUUID().toString()),
                timestampMillis = o.optLong("timestampMillis"),
                sender = o.optString("sender"),
                senderKind = o.optString("senderKind"),
                severity = o.optString("severity"),
                categories = strList("categories"),
                matchedPhrases = strList("matchedPhrases"),
                entities = entities,
                linkHosts = strList("linkHosts"),
                reasons = strList("reasons"),
            )
        }
    }
}
