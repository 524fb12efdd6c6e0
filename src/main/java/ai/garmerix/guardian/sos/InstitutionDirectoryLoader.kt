/*
 * Reads the bundled JSON directory asset once, normalizes its numbers and caches the result for
 * all later callers. If reading or parsing fails, the empty directory that is returned is cached
 * as well, so the asset is not read again.
 */
package ai.garmerix.guardian.sos

import android.content.Context
import android.util.Log
import org.json.JSONObject

object InstitutionDirectoryLoader {

    private const val TAG = "SosInstitutionDirectoryLoader"
    private const val ASSET_PATH = "sos/institution_directory.json"

    @Volatile
    private var cached: InstitutionDirectoryData? = null

    fun load(context: Context): InstitutionDirectoryData {
        // The lock-free read of the volatile cache serves every call after the first load.
        cached?.let { return it }
        synchronized(this) {
            // The check is repeated under the lock so that two threads racing past the first check
            // do not both parse.
            cached?.let { return it }
            val loaded = runCatching { parse(context) }
                .onFailure { Log.w(TAG, "[InstitutionDirectoryLoader] failed to load bundled asset", it) }
                .getOrElse { InstitutionDirectoryData(emptySet(), emptyList()) }
            cached = loaded
            return loaded
        }
    }

    private fun parse(context: Context): InstitutionDirectoryData {
        val raw = context.assets.open(ASSET_PATH).bufferedReader().use { it.readText() }
        val obj = JSONObject(raw)
        // A missing "numbers" array leaves the number set empty rather than failing.
        val numbersArray = obj.optJSONArray("numbers")
        val normalized = buildSet {
            if (numbersArray != null) {
                var i = 0
                while (i < numbersArray.length()) {
                    val n = normalizePhoneForMatch(numbersArray.optString(i))
                    // Entries that normalize to blank are dropped, so they cannot match later.
                    if (n.isNotBlank()) add(n)
                    i++
                }
            }
        }
        val tollArray = obj.optJSONArray("tollFreePrefixes")
        val tollPrefixes = buildList {
            if (tollArray != null) {
                var i = 0
                while (i < tollArray.length()) {
                    val prefix = tollArray.optString(i)
                    if (prefix != null) add(prefix)
                    i++
                }
            }
        }
        return InstitutionDirectoryData(normalized, tollPrefixes)
    }
}
