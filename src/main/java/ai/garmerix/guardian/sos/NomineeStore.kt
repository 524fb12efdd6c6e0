/*
 * Keeps the nominee list as one JSON array string under a single key in a SharedPreferences
 * instance that is built once and then cached. Reads go through getNominees, which decodes each
 * element with fromJson. All writes go through saveNominees, which truncates to
 * NomineeArming.MAX_NOMINEES and rewrites the whole array. upsertNominee and removeNominee read
 * the current list, change it in memory and save the result. Storage and parse errors are
 * swallowed, so a failed read returns an empty list and a failed write leaves nothing changed.
 */
package ai.garmerix.guardian.sos

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Local-only storage of up to 2 nominees.
 *
 * Backed by EncryptedSharedPreferences with an AES-256 master key, falling back
 * to plain SharedPreferences when encrypted prefs can't be created.
 */
object NomineeStore {

    private const val FILE_NAME = "guardian_sos_nominees"
    private const val FALLBACK_FILE_NAME = "guardian_sos_nominees_fallback"
    private const val KEY_NOMINEES_JSON = "nominees_json"
    private const val TAG = "SosNomineeStore"

    /**
     * Volatile makes the instance stored inside the synchronized block visible to threads that
     * take the unlocked fast path.
     */
    @Volatile
    private var cached: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences {
        cached?.let { return it }
        synchronized(this) {
            // This is checked again under the lock so that two threads that both found null create
            // only one instance.
            cached?.let { return it }
            val instance = try {
                val masterKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context.applicationContext,
                    FILE_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                // Fall back to a plain SharedPreferences so the feature still
                // functions when encrypted prefs can't be created.
                Log.w(TAG, "EncryptedSharedPreferences unavailable, falling back to plain prefs", e)
                // The fallback uses a different file name, so values written there are never read
                // from the encrypted file, and the reverse also holds.
                context.applicationContext.getSharedPreferences(FALLBACK_FILE_NAME, Context.MODE_PRIVATE)
            }
            cached = instance
            return instance
        }
    }

    /**
     * Any exception, such as corrupt JSON, yields an empty list instead of propagating to the
     * caller.
     */
    fun getNominees(context: Context): List<Nominee> = runCatching {
        // A missing key means nothing has been stored yet.
        val raw = prefs(context).getString(KEY_NOMINEES_JSON, null) ?: return@runCatching emptyList()
        val array = JSONArray(raw)
        (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.let(::fromJson) }
    }.getOrDefault(emptyList())

    /** Replace the entire set, keeping at most the first 2 entries. */
    fun saveNominees(context: Context, nominees: List<Nominee>) {
        // Truncation keeps the input order, so if the limit is 2 and three nominees are given, the
        // third is dropped.
        val capped = nominees.take(NomineeArming.MAX_NOMINEES)
        // Failures here are discarded, and apply() commits the edit asynchronously.
        runCatching {
            val array = JSONArray()
            for (n in capped) array.put(toJson(n))
            prefs(context).edit()
                .putString(KEY_NOMINEES_JSON, array.toString())
                .apply()
        }
    }

    /** Insert or replace a nominee by [Nominee.id]; a new nominee is appended. */
    fun upsertNominee(context: Context, nominee: Nominee) {
        val current = getNominees(context)
        // A matched nominee keeps its position in the list. A new nominee is appended, and
        // saveNominees drops it if the list is already at the cap.
        val next = if (current.any { it.id == nominee.id }) {
            current.map { if (it.id == nominee.id) nominee else it }
        } else {
            current + nominee
        }
        saveNominees(context, next)
    }

    fun removeNominee(context: Context, id: String) {
        val current = getNominees(context)
        // An unknown id leaves the list unchanged, but it is still rewritten.
        saveNominees(context, current.filterNot { it.id == id })
    }

    /** Generate a new stable nominee id for use when creating a [Nominee]. */
    fun newNomineeId(): String = UUID.randomUUID().toString()

    private fun toJson(n: Nominee) = JSONObject().apply {
        put("id", n.id)
        put("name", n.name)
        put("phoneE164", n.phoneE164)
        put("email", n.email)
        // Null timestamps are left out of the JSON, and fromJson maps an absent key back to null
        // through its -1 default.
        n.userConsentGivenAtMillis?.let { put("userConsentGivenAtMillis", it) }
        n.lastReconfirmedAtMillis?.let { put("lastReconfirmedAtMillis", it) }
        n.nomineeAcceptedAtMillis?.let { put("nomineeAcceptedAtMillis", it) }
    }

    private fun fromJson(json: JSONObject): Nominee? {
        // An entry whose id is missing or blank becomes null and is skipped by getNominees'
        // mapNotNull.
        val id = json.optString("id").takeIf { it.isNotBlank() } ?: return null
        return Nominee(
            id = id,
            name = json.optString("name"),
            phoneE164 = json.optString("phoneE164"),
            email = json.optString("email"),
            // Absent or negative timestamps map to null.
            userConsentGivenAtMillis =
                json.optLong("userConsentGivenAtMillis", -1L).takeIf { it >= 0L },
            lastReconfirmedAtMillis =
                json.optLong("lastReconfirmedAtMillis", -1L).takeIf { it >= 0L },
            nomineeAcceptedAtMillis =
                json.optLong("nomineeAcceptedAtMillis", -1L).takeIf { it >= 0L },
        )
    }
}
