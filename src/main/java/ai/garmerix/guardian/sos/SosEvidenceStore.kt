/*
 * Keeps the SOS evidence log as one JSON array string under a single preferences key, in encrypted
 * preferences when the keystore opens and in a separate plain file otherwise. Reads parse the
 * whole array back, skipping items that fail to parse. Appends read the current list, add one
 * entry through SosEvidenceBundle.appended so the list stays capped, and rewrite the whole array.
 * The opened preferences are cached for the process, so whichever file was chosen first serves
 * every later call.
 */
package ai.garmerix.guardian.sos

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import org.json.JSONArray
import org.json.JSONObject

/**
 * The evidence bundle in encrypted storage — a bounded list of redacted
 * [SosEvidenceEntry], oldest first. Uses Android Keystore-backed
 * EncryptedSharedPreferences, with a plain-prefs fallback if the keystore fails,
 * and every call wrapped so a store-layer exception never reaches the caller.
 */
object SosEvidenceStore {

    private const val TAG = "SosEvidenceStore"
    private const val FILE_NAME = "guardian_sos_evidence"
    private const val FALLBACK_FILE_NAME = "guardian_sos_evidence_fallback"
    private const val KEY_ENTRIES_JSON = "entries_json"

    /**
     * Together with the synchronized block in prefs this is double-checked locking: readers see
     * the published instance without locking, and only one thread opens the file.
     */
    @Volatile
    private var cached: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences {
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val opened: SharedPreferences = try {
                val masterKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context.applicationContext,
                    FILE_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) {
                // The fallback uses a different file name, so entries written there are not
                // visible in the encrypted file and vice versa.
                Log.w(TAG, "EncryptedSharedPreferences unavailable, falling back to plain prefs", e)
                context.applicationContext.getSharedPreferences(FALLBACK_FILE_NAME, Context.MODE_PRIVATE)
            }
            cached = opened
            return opened
        }
    }

    /**
     * The recorded entries, oldest first. Safe: a store failure, or a malformed
     * bundle, reads as "no entries".
     */
    fun getEntries(context: Context): List<SosEvidenceEntry> = try {
        // A missing key means nothing has been recorded yet; malformed JSON throws and is caught
        // below as an empty list.
        val json = prefs(context).getString(KEY_ENTRIES_JSON, null) ?: return emptyList()
        val array = JSONArray(json)
        buildList {
            for (i in 0 until array.length()) {
                // Non-object items and objects rejected by fromJson are skipped one by one rather
                // than failing the whole read.
                val entry = array.optJSONObject(i)?.let(::fromJson)
                if (entry != null) add(entry)
            }
        }
    } catch (_: Throwable) {
        emptyList()
    }

    /** Append [entry] (bounded) — the oldest is evicted past the cap. */
    fun appendEntry(context: Context, entry: SosEvidenceEntry) {
        // The read goes through getEntries, so an unreadable bundle counts as empty and the
        // rewrite holds only this entry; with 100 stored, the oldest is dropped and 100 remain.
        val updated = SosEvidenceBundle.appended(getEntries(context), entry)
        try {
            val array = JSONArray()
            updated.forEach { array.put(it.toJson()) }
            // apply() updates memory now and writes to disk in the background, so a disk error is
            // not seen here.
            prefs(context).edit().putString(KEY_ENTRIES_JSON, array.toString()).apply()
        } catch (_: Throwable) {
            // Write failures are ignored.
        }
    }

    // ---- JSON (unknown enum names are dropped when parsing) ----

    private fun SosEvidenceEntry.toJson(): JSONObject = JSONObject().apply {
        put("firedAtMillis", firedAtMillis)
        // Enum sets are stored by constant name, which fromJson maps back with valueOf.
        put("matchedConditions", JSONArray(matchedConditions.map { it.name }))
        put("isolationConcepts", JSONArray(isolationConcepts.toList()))
        put("smsCategories", JSONArray(smsCategories.toList()))
        put("blockedByVetoes", JSONArray(blockedByVetoes.map { it.name }))
        put("outcome", outcome.name)
        put("note", note)
    }

    /**
     * A missing timestamp reads as 0 through optLong, and a missing or unknown outcome becomes
     * NOT_TRIGGERED instead of dropping the entry.
     */
    private fun fromJson(obj: JSONObject): SosEvidenceEntry? = try {
        SosEvidenceEntry(
            firedAtMillis = obj.optLong("firedAtMillis"),
            matchedConditions = obj.jsonStringArray("matchedConditions")
                .mapNotNull { runCatching { SosTriggerCondition.valueOf(it) }.getOrNull() }
                .toSet(),
            isolationConcepts = obj.jsonStringArray("isolationConcepts").toSet(),
            smsCategories = obj.jsonStringArray("smsCategories").toSet(),
            blockedByVetoes = obj.jsonStringArray("blockedByVetoes")
                .mapNotNull { runCatching { SosVeto.valueOf(it) }.getOrNull() }
                .toSet(),
            outcome = runCatching { SosEvidenceOutcome.valueOf(obj.optString("outcome")) }
                .getOrDefault(SosEvidenceOutcome.NOT_TRIGGERED),
            note = obj.optString("note")
        )
    } catch (_: Throwable) {
        null
    }

    private fun JSONObject.jsonStringArray(key: String): List<String> {
        val array = optJSONArray(key) ?: return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val value = array.optString(i)
                // optString returns non-string items as text, and blank items are skipped, so
                // blank labels never come back from storage.
                if (!value.isNullOrBlank()) add(value)
            }
        }
    }
}
