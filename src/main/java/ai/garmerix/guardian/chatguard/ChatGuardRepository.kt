/*
 * Keeps an in-memory list of flagged chat messages and a count of analyzed messages, mirrors both
 * into one private preferences file, and exposes them as read-only state flows. Each public
 * mutator first calls ensureLoaded so the flows are seeded from storage, then changes a flow and
 * writes the new value while holding the shared lock. The flagged list is saved as a single JSON
 * string built by encodeAll and read back by decodeAll, while the count is saved as a plain int.
 * Storage failures are only logged, and the in-memory value keeps the change.
 */
package ai.garmerix.guardian.chatguard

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
 * Process-wide, SharedPreferences-backed store of flagged chat messages. Entity `text` fields
 * are persisted; they are NEVER logged.
 */
object ChatGuardRepository {

    private const val TAG = "ChatGuardRepository"
    private const val PREFS_NAME = "guardian_chatguard_prefs"
    private const val KEY_ANALYZED_COUNT = "chat_analyzed_count"
    private const val KEY_FLAGGED = "flagged_chat_json"
    /**
     * For example, when 200 entries are already stored, recording one more drops the oldest entry.
     */
    private const val MAX_STORED = 200

    /**
     * Guards each read-modify-write of a flow together with its preference write, so concurrent
     * callers cannot lose each other's updates.
     */
    private val lock = Any()

    private val _flagged = MutableStateFlow<List<FlaggedChatMessage>>(emptyList())
    val flagged: StateFlow<List<FlaggedChatMessage>> = _flagged.asStateFlow()

    private val _analyzedCount = MutableStateFlow(0)
    val analyzedCount: StateFlow<Int> = _analyzedCount.asStateFlow()

    /**
     * Volatile so the unlocked first check in ensureLoaded sees a true that another thread wrote
     * inside the lock.
     */
    @Volatile
    private var loaded = false

    /**
     * Goes through the application context, so any caller's context resolves to the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Double-checked load: the outer check skips the lock once loading is done, and the inner
     * check stops a thread that waited on the lock from reloading and overwriting changes made
     * since. An unreadable stored value falls back to 0 or an empty list instead of throwing.
     */
    fun ensureLoaded(context: Context) {
        if (loaded) return
        synchronized(lock) {
            if (loaded) return
            val p = prefs(context)
            _analyzedCount.value = runCatching { p.getInt(KEY_ANALYZED_COUNT, 0) }.getOrDefault(0)
            _flagged.value = runCatching { decodeAll(p.getString(KEY_FLAGGED, null)) }.getOrDefault(emptyList())
            loaded = true
        }
    }

    fun recordAnalyzed(context: Context) {
        ensureLoaded(context)
        synchronized(lock) {
            // Read and increment happen under the lock, so two concurrent calls add 2, and the
            // stored int is the same value the flow received.
            val next = _analyzedCount.value + 1
            _analyzedCount.value = next
            runCatching { prefs(context).edit().putInt(KEY_ANALYZED_COUNT, next).apply() }
                .onFailure { Log.w(TAG, "failed to persist analyzed count", it) }
        }
    }

    /** Record a flagged message; newest first, capped at [MAX_STORED] entries. */
    fun recordFlagged(context: Context, result: ChatAnalysisResult): FlaggedChatMessage {
        // The new item is built outside the lock because it reads only the result. Each category
        // keeps at most its first 20 matched phrases, and each entity type is stored by its name.
        ensureLoaded(context)
        val item = FlaggedChatMessage(
            id = UUID.randomUUID().toString(),
            timestampMillis = result.timestampMillis,
            sourcePackage = result.sourcePackage,
            sourceAppLabel = result.sourceAppLabel,
            sender = result.sender,
            categories = result.matchedCategories.map { c ->
                StoredChatCategoryEvidence(
                    categoryName = c.categoryName,
                    source = c.source,
                    matchedPhrases = c.matchedPhrases.take(20),
                    explanation = c.explanation,
                    genuineContrast = c.genuineContrast,
                )
            },
            entities = result.entities.map { StoredChatEntity(it.type.name, it.text) },
        )
        synchronized(lock) {
            // Prepends and then truncates. With 200 stored, the 201-item list is cut back to 200.
            val next = (listOf(item) + _flagged.value).take(MAX_STORED)
            _flagged.value = next
            persist(context, next)
        }
        return item
    }

    fun delete(context: Context, id: String) {
        ensureLoaded(context)
        synchronized(lock) {
            // An unknown id leaves the list unchanged, but it is still written to storage.
            val next = _flagged.value.filterNot { it.id == id }
            _flagged.value = next
            persist(context, next)
        }
    }

    fun clearAll(context: Context) {
        ensureLoaded(context)
        synchronized(lock) {
            // Both in-memory values are reset before storage is touched. The loaded flag stays
            // true, so ensureLoaded will not read the prefs again.
            _flagged.value = emptyList()
            _analyzedCount.value = 0
            runCatching {
                prefs(context).edit()
                    .remove(KEY_FLAGGED)
                    .putInt(KEY_ANALYZED_COUNT, 0)
                    .apply()
            }.onFailure { Log.w(TAG, "failed to clear stored chat guard data", it) }
        }
    }

    /**
     * Serializes the whole list on every change. A failure is logged, and the flow the caller has
     * already updated stays as it is.
     */
    private fun persist(context: Context, entries: List<FlaggedChatMessage>) {
        runCatching { prefs(context).edit().putString(KEY_FLAGGED, encodeAll(entries)).apply() }
            .onFailure { Log.w(TAG, "failed to persist flagged chat list", it) }
    }

    // ---- Hand-rolled JSON. `text` is persisted in the user's own prefs. It is NEVER logged.

    private fun encodeAll(entries: List<FlaggedChatMessage>): String {
        val arr = JSONArray()
        for (e in entries) {
            arr.put(
                JSONObject().apply {
                    put("id", e.id)
                    put("timestampMillis", e.timestampMillis)
                    put("sourcePackage", e.sourcePackage)
                    put("sourceAppLabel", e.sourceAppLabel)
                    put("sender", e.sender)
                    put(
                        "categories",
                        JSONArray(
                            e.categories.map { c ->
                                JSONObject().apply {
                                    put("categoryName", c.categoryName)
                                    put("source", c.source)
                                    // Builds the phrase array directly from the string list.
                                    put("matchedPhrases", JSONArray(c.matchedPhrases))
                                    put("explanation", c.explanation)
                                    // A null value is written as JSONObject.NULL, so the isNull
                                    // check in decodeAll restores null instead of a string.
                                    put("genuineContrast", c.genuineContrast ?: JSONObject.NULL)
                                }
                            },
                        ),
                    )
                    put(
                        "entities",
                        JSONArray(
                            e.entities.map {
                                JSONObject().apply {
                                    put("type", it.type)
                                    put("text", it.text)
                                }
                            },
                        ),
                    )
                },
            )
        }
        return arr.toString()
    }

    private fun decodeAll(raw: String?): List<FlaggedChatMessage> {
        // Null or blank input gives an empty list. Malformed JSON throws, and ensureLoaded turns
        // that into an empty list.
        if (raw.isNullOrBlank()) return emptyList()
        val arr = JSONArray(raw)
        val out = ArrayList<FlaggedChatMessage>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A missing categories or entities array decodes as an empty list, and missing string
            // fields become empty strings through optString.
            val catsArr = o.optJSONArray("categories")
            val categories = if (catsArr != null) {
                (0 until catsArr.length()).map { j ->
                    val c = catsArr.getJSONObject(j)
                    val pArr = c.optJSONArray("matchedPhrases")
                    StoredChatCategoryEvidence(
                        categoryName = c.optString("categoryName"),
                        source = c.optString("source"),
                        matchedPhrases = if (pArr != null) (0 until pArr.length()).map { pArr.getString(it) } else emptyList(),
                        explanation = c.optString("explanation"),
                        genuineContrast = if (c.isNull("genuineContrast")) null else c.optString("genuineContrast"),
                    )
                }
            } else emptyList()
            val entArr = o.optJSONArray("entities")
            val entities = if (entArr != null) {
                (0 until entArr.length()).map { j ->
                    val eo = entArr.getJSONObject(j)
                    StoredChatEntity(type = eo.optString("type"), text = eo.optString("text"))
                }
            } else emptyList()
            out.add(
                FlaggedChatMessage(
                    id = o.optString("id", UUID.randomUUID().toString()),
                    timestampMillis = o.optLong("timestampMillis"),
                    sourcePackage = o.optString("sourcePackage"),
                    sourceAppLabel = o.optString("sourceAppLabel"),
                    sender = o.optString("sender"),
                    categories = categories,
                    entities = entities,
                ),
            )
        }
        return out
    }
}
