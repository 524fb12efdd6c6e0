package ai.garmerix.guardian.callscreen

import ai.garmerix.guardian.sos.SafeNumberStore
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
 * On-device repository for call-screening state: the persisted log of recently screened calls
 * plus the user-managed block and allow lists, all backed by a single SharedPreferences file.
 *
 * Everything here stays on-device. No screened phone number is ever written in full-resolution
 * form: [recordScreened] always stores [maskPhoneNumber]'s output, never the raw number passed in.
 * Block/allow list entries are the user's own explicit input and are stored as-is on this
 * device only.
 */
object CallScreeningRepository {
    private const val PREFS_NAME = "guardian_call_screening_prefs"
    private const val KEY_LOG = "screened_calls_json"
    private const val KEY_BLOCK_LIST = "block_list_json"
    private const val KEY_ALLOW_LIST = "allow_list_json"

    /** Keep only the most recent screening decisions; older entries are discarded on write. */
    private const val MAX_STORED = 50

    /**
     * Guards each read-modify-write of the three flows together with its persist call, so
     * concurrent edits cannot drop one another's changes.
     */
    private val lock = Any()

    private val _log = MutableStateFlow<List<ScreenedCallEntry>>(emptyList())
    val log: StateFlow<List<ScreenedCallEntry>> = _log.asStateFlow()

    private val _blockList = MutableStateFlow<List<String>>(emptyList())
    val blockList: StateFlow<List<String>> = _blockList.asStateFlow()

    private val _allowList = MutableStateFlow<List<String>>(emptyList())
    val allowList: StateFlow<List<String>> = _allowList.asStateFlow()

    /**
     * Volatile so the unlocked fast-path check in ensureLoaded sees a load that finished on
     * another thread.
     */
    @Volatile
    private var loaded = false

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Reads the persisted log and block/allow lists into memory the first time it is called. */
    fun ensureLoaded(context: Context) {
        if (loaded) return
        synchronized(lock) {
            // Rechecked under the lock so two first callers don't both read prefs and overwrite
            // each other's result.
            if (loaded) return
            val p = prefs(context)
            // Each key decodes on its own. Corrupt JSON under one key yields an empty list for
            // that key only, and the other keys still load.
            _log.value = runCatching { decodeLog(p.getString(KEY_LOG, null)) }.getOrElse { emptyList() }
            _blockList.value =
                runCatching { decodeStrings(p.getString(KEY_BLOCK_LIST, null)) }.getOrElse { emptyList() }
            _allowList.value =
                runCatching { decodeStrings(p.getString(KEY_ALLOW_LIST, null)) }.getOrElse { emptyList() }
            loaded = true
        }
    }

    /**
     * Records a single screening decision. [rawNumber] is masked immediately via
     * [maskPhoneNumber] before being stored — the full number is never persisted.
     */
    fun recordScreened(context: Context, rawNumber: String, verdict: ScreeningVerdict) {
        // Must load first; otherwise the write below would start from an empty log and overwrite
        // the persisted history with a single entry.
        ensureLoaded(context)
        val entry =
            ScreenedCallEntry(
                id = UUID.randomUUID().toString(),
                maskedNumber = maskPhoneNumber(rawNumber),
                verdict = verdict.verdict,
                reason = verdict.reason,
                timestampMillis = System.currentTimeMillis(),
            )
        synchronized(lock) {
            // The newest entry goes first. When the log already holds 50, adding one makes 51 and
            // the oldest is dropped.
            val updated = (listOf(entry) + _log.value).take(MAX_STORED)
            _log.value = updated
            persist(context, KEY_LOG, encodeLog(updated))
        }
    }

    fun addToBlockList(context: Context, number: String) {
        val trimmed = number.trim()
        if (trimmed.isBlank()) return
        ensureLoaded(context)
        synchronized(lock) {
            // Duplicates are matched case-insensitively and leave both memory and storage
            // untouched.
            if (_blockList.value.any { it.equals(trimmed, ignoreCase = true) }) return
            val updated = _blockList.value + trimmed
            _blockList.value = updated
            persist(context, KEY_BLOCK_LIST, JSONArray(updated).toString())
        }
    }

    fun removeFromBlockList(context: Context, number: String) {
        ensureLoaded(context)
        synchronized(lock) {
            // Removal matches the stored string exactly, with no trimming or case folding, so pass
            // the entry as it appears in blockList.
            val updated = _blockList.value.filterNot { it == number }
            _blockList.value = updated
            persist(context, KEY_BLOCK_LIST, JSONArray(updated).toString())
        }
    }

    fun addToAllowList(context: Context, number: String) {
        val trimmed = number.trim()
        if (trimmed.isBlank()) return
        // A number the user knows and trusts is also one an SOS alert never fires for (veto V4).
        SafeNumberStore.markSafe(context, trimmed)
        ensureLoaded(context)
        synchronized(lock) {
            if (_allowList.value.any { it.equals(trimmed, ignoreCase = true) }) return
            val updated = _allowList.value + trimmed
            _allowList.value = updated
            persist(context, KEY_ALLOW_LIST, JSONArray(updated).toString())
        }
    }

    fun removeFromAllowList(context: Context, number: String) {
        // A number no longer trusted is no longer safe for SOS either.
        SafeNumberStore.unmarkSafe(context, number)
        ensureLoaded(context)
        synchronized(lock) {
            // Same exact-match rule as removeFromBlockList.
            val updated = _allowList.value.filterNot { it == number }
            _allowList.value = updated
            persist(context, KEY_ALLOW_LIST, JSONArray(updated).toString())
        }
    }

    /**
     * apply() writes asynchronously. The caller has already updated the in-memory flow, so a
     * failure here is only logged, and memory and disk may differ until the next successful write.
     */
    private fun persist(context: Context, key: String, value: String) {
        runCatching {
            prefs(context).edit().putString(key, value).apply()
        }.onFailure { Log.w(TAG, "failed to persist $key", it) }
    }

    private fun encodeLog(entries: List<ScreenedCallEntry>): String {
        val array = JSONArray()
        entries.forEach { e ->
            array.put(
                JSONObject().apply {
                    put("id", e.id)
                    put("maskedNumber", e.maskedNumber)
                    put("verdict", e.verdict.name)
                    put("reason", e.reason)
                    put("timestampMillis", e.timestampMillis)
                },
            )
        }
        return array.toString()
    }

    private fun decodeLog(raw: String?): List<ScreenedCallEntry> {
        if (raw.isNullOrBlank()) return emptyList()
        // Malformed JSON throws here; ensureLoaded catches it and treats the whole log as empty.
        val array = JSONArray(raw)
        val out = ArrayList<ScreenedCallEntry>()
        for (i in 0 until array.length()) {
            // Missing fields get defaults: a fresh random id, empty strings, timestamp 0, and
            // ALLOW for an unrecognised verdict name.
            val obj = array.getJSONObject(i)
            out +=
                ScreenedCallEntry(
                    id = obj.optString("id", UUID.randomUUID().toString()),
                    maskedNumber = obj.optString("maskedNumber"),
                    verdict =
                        runCatching { CallVerdict.valueOf(obj.optString("verdict")) }
                            .getOrElse { CallVerdict.ALLOW },
                    reason = obj.optString("reason"),
                    timestampMillis = obj.optLong("timestampMillis"),
                )
        }
        return out
    }

    private fun decodeStrings(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        val array = JSONArray(raw)
        return (0 until array.length()).map { array.getString(it) }
    }

    private const val TAG = "CallScreeningRepository"
}

/**
 * Masks a phone number for storage and display: keeps an international country-code prefix
 * (when the number starts with "+") and the last four digits, replacing every other digit with X.
 */
fun maskPhoneNumber(raw: String?): String {
    val trimmed = raw?.trim() ?: ""
    if (trimmed.isBlank()) return "Unknown"
    val international = trimmed.startsWith("+")
    val digits = trimmed.filter { it.isDigit() }
    if (digits.isEmpty()) return "Unknown"
    // Four or fewer digits are masked entirely, e.g. "123" becomes "XXX", because keeping the last
    // four would reveal the whole number.
    if (digits.length <= 4) return "X".repeat(digits.length)
    // A +91 number with 12 digits keeps "91". Other international numbers keep the digits beyond
    // ten, at most three. Domestic numbers keep no prefix.
    val prefixLength =
        when {
            !international -> 0
            digits.length == 12 && digits.startsWith("91") -> 2
            digits.length > 10 -> (digits.length - 10).coerceIn(0, 3)
            else -> 0
        }
    val countryCode = digits.take(prefixLength)
    val local = digits.drop(prefixLength)
    val lastFour = local.takeLast(4)
    val hidden = (local.length - 4).coerceAtLeast(0)
    // Examples: "+91 98765 43210" gives "+91XXXXXX3210"; "+1 202 555 0123" gives "+1XXXXXX0123";
    // "09876543210" gives "XXXXXXX3210"; "+123456" gives "+XX3456".
    return (if (international) "+$countryCode" else "") + "X".repeat(hidden) + lastFour
}
