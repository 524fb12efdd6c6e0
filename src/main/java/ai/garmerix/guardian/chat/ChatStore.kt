/*
 * Saves and restores a map from peer name to chat messages as one JSON string in app-private
 * SharedPreferences. save turns the conversations into plain maps with
 * ChatCodec.encodeConversations, builds a JSONObject from them and writes it. load reads that
 * string, parses it, rebuilds plain maps with a fixed set of fields and passes them to
 * ChatCodec.decodeConversations. A missing or unparsable value yields an empty map.
 */
package ai.garmerix.guardian.chat

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the per-peer chat history to SharedPreferences, so the message history survives
 * process death.
 *
 * Wrapped in `runCatching`: a corrupt or unreadable blob only drops this local cache.
 * `.apply()` writes asynchronously.
 */
object ChatStore {
    private const val TAG = "VerifiedCall"
    private const val PREFS_NAME = "guardian_callanalysis_prefs"
    private const val KEY_CONVERSATIONS = "chat_conversations_v1"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(context: Context): Map<String, List<ChatMessage>> {
        // A missing key or a failed read returns an empty map before any parsing happens.
        val raw = runCatching { prefs(context).getString(KEY_CONVERSATIONS, null) }.getOrNull()
            ?: return emptyMap()
        return runCatching {
            // Malformed JSON or a decode exception is logged and turned into an empty map rather
            // than thrown.
            ChatCodec.decodeConversations(jsonObjectToRaw(JSONObject(raw)))
        }.onFailure { Log.w(TAG, "[VerifiedCall][Chat] could not parse persisted chat history — starting empty", it) }
            .getOrDefault(emptyMap())
    }

    fun save(context: Context, conversations: Map<String, List<ChatMessage>>) {
        // Encoding runs outside runCatching, so an exception here reaches the caller.
        val json = rawToJsonObject(ChatCodec.encodeConversations(conversations))
        runCatching {
            // Each save replaces the whole stored string.
            prefs(context).edit().putString(KEY_CONVERSATIONS, json.toString()).apply()
        }.onFailure { Log.w(TAG, "[VerifiedCall][Chat] could not persist chat history", it) }
    }

    /**
     * Non-array peer values and non-object entries are skipped, and absent fields get defaults:
     * {"a":[{"text":"hi"}]} gives id "", fromMe false, ts 0.
     */
    private fun jsonObjectToRaw(obj: JSONObject): Map<String, List<Map<String, Any?>>> {
        val out = LinkedHashMap<String, List<Map<String, Any?>>>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val peer = keys.next()
            val arr = obj.optJSONArray(peer) ?: continue
            val list = ArrayList<Map<String, Any?>>(arr.length())
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                list.add(
                    mapOf(
                        "id" to m.optString("id"),
                        "peer" to m.optString("peer"),
                        "fromMe" to m.optBoolean("fromMe"),
                        "text" to m.optString("text"),
                        "ts" to m.optLong("ts"),
                        "status" to m.optString("status"),
                    )
                )
            }
            out[peer] = list
        }
        return out
    }

    private fun rawToJsonObject(raw: Map<String, List<Map<String, Any?>>>): JSONObject {
        val obj = JSONObject()
        for ((peer, messages) in raw) {
            val arr = JSONArray()
            for (msg in messages) {
                val m = JSONObject()
                // Every key of each encoded message is copied unchanged.
                for ((k, v) in msg) m.put(k, v)
                arr.put(m)
            }
            obj.put(peer, arr)
        }
        return obj
    }
}
