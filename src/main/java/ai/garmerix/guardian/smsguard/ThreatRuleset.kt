package ai.garmerix.guardian.smsguard

import android.content.Context
import android.util.Log

import org.json.JSONObject

/**
 * Threat Ruleset loader.
 *
 * Loads `assets/threat_ruleset_v1.json` once per process and caches the
 * parsed data in memory.
 *
 * Thread-safe: [load] uses double-checked locking on [cached].
 *
 * Fail-safe: load or parse errors are logged and an empty [Ruleset] is
 * returned (and cached).
 */
object ThreatRuleset {

    private const val TAG = "ThreatRuleset"
    private const val ASSET_NAME = "threat_ruleset_v1.json"

    @Volatile
    private var cached: Ruleset? = null

    /**
     * Load and cache the ruleset from the bundled asset.
     * Safe to call from any thread; only parses on first invocation.
     */
    fun load(context: Context): Ruleset {
        // Lock-free fast path; @Volatile makes a ruleset stored by another thread visible here.
        cached?.let { return it }
        synchronized(this) {
            // Checked again under the lock, since another thread may have finished loading while
            // this one waited.
            cached?.let { return it }
            val loaded = try {
                val json = context.applicationContext.assets
                    .open(ASSET_NAME)
                    .bufferedReader()
                    .use { it.readText() }
                parse(json)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load bundled ruleset asset '$ASSET_NAME' — falling back to empty ruleset", e)
                // This fallback is cached too, so a failed load is not retried for the rest of the
                // process.
                Ruleset(
                    "unavailable",
                    "unavailable",
                    emptySet(),
                    emptyList(),
                    emptySet(),
                    emptySet(),
                    emptySet()
                )
            }
            cached = loaded
            return loaded
        }
    }

    private fun parse(json: String): Ruleset {
        val root = JSONObject(json)
        val meta = root.optJSONObject("_meta")

        val brandDomains = mutableListOf<BrandDomain>()
        val domainsArray = root.optJSONArray("knownBrandDomains")
        if (domainsArray != null) {
            for (i in 0 until domainsArray.length()) {
                val obj = domainsArray.getJSONObject(i)
                // legitimateDomains and brand are required in every entry; one missing throws and
                // the whole load falls back to the empty ruleset.
                val domainsJson = obj.getJSONArray("legitimateDomains")
                // Domains are lower-cased here, while DLT headers below are upper-cased.
                val domains = (0 until domainsJson.length()).map { j -> domainsJson.getString(j).lowercase() }
                brandDomains.add(BrandDomain(obj.getString("brand"), domains))
            }
        }

        // Known-good DLT headers, upper-cased.
        val validDlt = root.optJSONArray("knownGoodDltHeaders")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it).uppercase() }.toSet()
        } ?: emptySet()

        val blockedDomains: Set<String> = parseStringSet(root, "blockedPhishingDomains")
        val shortenerDomains: Set<String> = parseStringSet(root, "shortenerDomains")
        val highRiskTlds: Set<String> = root.optJSONArray("highRiskTlds")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it).lowercase() }.toSet()
        } ?: emptySet()

        // Without _meta, version becomes "v1" and curatedDate becomes "unknown".
        return Ruleset(
            meta?.optString("version", "v1") ?: "v1",
            meta?.optString("curatedDate", "unknown") ?: "unknown",
            validDlt,
            brandDomains,
            blockedDomains,
            shortenerDomains,
            highRiskTlds
        )
    }

    /** Reads a lower-cased string set; empty when the array is missing. */
    private fun parseStringSet(root: JSONObject, arrayName: String): Set<String> {
        val arr = root.optJSONArray(arrayName) ?: return emptySet()
        return (0 until arr.length()).map { arr.getString(it).lowercase() }.toSet()
    }

    /**
     * Signed ruleset updates are not implemented; always returns
     * [UpdateCheckResult.NotImplemented].
     */
    fun checkForSignedUpdate(): UpdateCheckResult {
        return UpdateCheckResult.NotImplemented
    }
}
