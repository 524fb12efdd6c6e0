/*
 * Stores the offline send queue as one JSON array string under a single key in a private
 * SharedPreferences file. getAll parses the whole array, saveAll replaces it, and enqueue chains
 * the two to append one item. A read or parse failure yields an empty list, and a failed save is
 * silently dropped.
 */
package ai.garmerix.guardian.sos

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the offline outbound-send queue as plain JSON in SharedPreferences. Unlike
 * [SosFireStateStore], this does not use EncryptedSharedPreferences.
 */
object SosPendingSendStore {
    private const val FILE_NAME = "guardian_sos_pending_sends"
    private const val KEY_JSON = "pending_json"

    /**
     * A missing key or an unparseable array gives an empty list, so callers cannot tell "nothing
     * queued" from "unreadable".
     */
    fun getAll(context: Context): List<PendingSosSend> {
        val raw = runCatching {
            context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getString(KEY_JSON, null)
        }.getOrNull() ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Elements that are not objects, or that fail to convert, are skipped rather
                    // than failing the whole read.
                    arr.optJSONObject(i)?.let { fromJson(it) }?.let { add(it) }
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Overwrites the whole stored array; an empty list writes "[]". The write is applied
     * asynchronously.
     */
    fun saveAll(context: Context, items: List<PendingSosSend>) {
        runCatching {
            val arr = JSONArray()
            items.forEach { arr.put(it.toJson()) }
            context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_JSON, arr.toString()).apply()
        }
    }

    /**
     * Appends at the end, so the stored order is enqueue order; duplicates are kept.
     */
    fun enqueue(context: Context, item: PendingSosSend) {
        saveAll(context, getAll(context) + item)
    }

    private fun PendingSosSend.toJson(): JSONObject = JSONObject().apply {
        put("nomineeEmail", request.nomineeEmail)
        put("nomineeName", request.nomineeName)
        put("protectedUserName", request.protectedUserName)
        // A null email is omitted. fromJson reads a missing or blank email back as null.
        request.protectedUserEmail?.let { put("protectedUserEmail", it) }
        put("subject", request.subject)
        put("body", request.body)
        put("triggerRule", request.triggerRule)
        put("firedAtMillis", request.firedAtMillis)
        put("enqueuedAtMillis", enqueuedAtMillis)
        put("attempts", attempts)
        put("nextAttemptAtMillis", nextAttemptAtMillis)
    }

    /**
     * optString, optLong and optInt return "" or 0 for absent keys, so an incomplete object still
     * builds with defaults.
     */
    private fun fromJson(j: JSONObject): PendingSosSend? = runCatching {
        PendingSosSend(
            request = SosAlertRequest(
                nomineeEmail = j.optString("nomineeEmail"),
                nomineeName = j.optString("nomineeName"),
                protectedUserName = j.optString("protectedUserName"),
                protectedUserEmail = j.optString("protectedUserEmail").takeIf { it.isNotBlank() },
                subject = j.optString("subject"),
                body = j.optString("body"),
                triggerRule = j.optString("triggerRule"),
                firedAtMillis = j.optLong("firedAtMillis"),
            ),
            enqueuedAtMillis = j.optLong("enqueuedAtMillis"),
            attempts = j.optInt("attempts"),
            nextAttemptAtMillis = j.optLong("nextAttemptAtMillis"),
        )
    }.getOrNull()
}
