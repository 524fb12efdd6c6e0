package ai.garmerix.guardian.verifiedcall

import android.content.Context
import android.content.SharedPreferences

/**
 * Where this build dials for the WebRTC "verified call", plus its TURN relay settings.
 * Each value has a baked default and a Dev Tools override kept in shared preferences;
 * a null/blank override clears it back to the baked default.
 */
object GarmerixCallConfig {
    /**
     * Baked "verified call" signaling URL for this build. The Dev Tools override
     * (below) takes precedence for on-device testing.
     */
    const val SIGNALING_URL = "wss://www.callhost.example/signal"

    /** Baked TURN relay defaults ("" = no relay configured). */
    const val TURN_URLS = ""
    const val TURN_USERNAME = ""
    const val TURN_CREDENTIAL = ""

    private const val PREFS_NAME = "guardian_callanalysis_prefs"
    private const val KEY_DEV_SIGNALING_URL = "verifiedcall_dev_signaling_url_override"
    private const val KEY_DEV_APP_TOKEN     = "verifiedcall_dev_app_token_override"
    // Dev Tools overrides for the TURN settings, kept in the same shared preferences
    // as the URL/token overrides above. A blank override falls back to the baked default.
    private const val KEY_DEV_TURN_URLS = "verifiedcall_dev_turn_urls_override"
    private const val KEY_DEV_TURN_USERNAME = "verifiedcall_dev_turn_username_override"
    private const val KEY_DEV_TURN_CREDENTIAL = "verifiedcall_dev_turn_credential_override"

    /**
     * The application context is used so every caller reads the same preferences file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The URL to dial: the Dev Tools override if set, else the baked [SIGNALING_URL]. */
    fun activeSignalingUrl(context: Context): String =
        devOverrideUrl(context) ?: SIGNALING_URL

    /** The dev-set signaling-URL override (Dev Tools), or null if not set. */
    fun devOverrideUrl(context: Context): String? =
        runCatching {
            // A stored blank string counts as unset, matching the setter, which never stores one.
            prefs(context).getString(KEY_DEV_SIGNALING_URL, null)?.takeIf { it.isNotBlank() }
        }.getOrNull()

    /** Set (non-blank) or clear (null/blank → back to the baked default) the URL override. */
    fun setDevOverrideUrl(context: Context, url: String?) {
        runCatching {
            // The inner apply is Kotlin's scope function returning the editor; the trailing
            // apply() is Editor.apply, which commits asynchronously. Failures are swallowed, so a
            // caller cannot tell whether the write happened.
            prefs(context).edit().apply {
                if (url.isNullOrBlank()) remove(KEY_DEV_SIGNALING_URL) else putString(KEY_DEV_SIGNALING_URL, url.trim())
            }.apply()
        }
    }

    /** Dev-set app-token override, or null. */
    fun devOverrideToken(context: Context): String? =
        runCatching {
            prefs(context).getString(KEY_DEV_APP_TOKEN, null)?.takeIf { it.isNotBlank() }
        }.getOrNull()

    /** Set (non-blank) or clear (null/blank) the app-token override. */
    fun setDevOverrideToken(context: Context, token: String?) {
        runCatching {
            prefs(context).edit().apply {
                if (token.isNullOrBlank()) remove(KEY_DEV_APP_TOKEN) else putString(KEY_DEV_APP_TOKEN, token.trim())
            }.apply()
        }
    }

    /** TURN ICE settings: the relay URL list plus username and credential (both may be empty). */
    data class TurnConfig(val urls: List<String>, val username: String, val credential: String)

    /**
     * A missing or blank override, or a failed preferences read, falls back to the baked value.
     */
    private fun activeTurnField(context: Context, devKey: String, baked: String): String =
        runCatching { prefs(context).getString(devKey, null)?.takeIf { it.isNotBlank() } }.getOrNull() ?: baked

    /** The active TURN config (dev override if set, else the baked default), or null
     *  when no relay URLs are configured at all. */
    fun turnConfig(context: Context): TurnConfig? {
        // The list splits on commas, spaces, newlines and tabs, so "turn:a:3478, turn:b:3478"
        // gives two URLs; runs of separators leave empty pieces, which the filter drops.
        val urls = activeTurnField(context, KEY_DEV_TURN_URLS, TURN_URLS)
            .split(',', ' ', '\n', '\t').map { it.trim() }.filter { it.isNotEmpty() }
        // With no relay URLs there is no TURN config, even if a username or credential override is
        // stored.
        if (urls.isEmpty()) return null
        return TurnConfig(
            urls = urls,
            username = activeTurnField(context, KEY_DEV_TURN_USERNAME, TURN_USERNAME).trim(),
            credential = activeTurnField(context, KEY_DEV_TURN_CREDENTIAL, TURN_CREDENTIAL).trim(),
        )
    }

    /** The dev-set TURN URL override (Dev Tools) or null. */
    fun devOverrideTurnUrls(context: Context): String? =
        runCatching { prefs(context).getString(KEY_DEV_TURN_URLS, null)?.takeIf { it.isNotBlank() } }.getOrNull()

    /** Set (non-blank) or clear the three TURN fields in one go (Dev Tools). `urls` is a
     *  comma- or whitespace-separated list of relay URLs. */
    fun setDevOverrideTurn(context: Context, urls: String?, username: String?, credential: String?) {
        // The three fields are written independently: a blank username or credential removes only
        // that key, even when URLs are set.
        runCatching {
            prefs(context).edit().apply {
                if (urls.isNullOrBlank()) remove(KEY_DEV_TURN_URLS) else putString(KEY_DEV_TURN_URLS, urls.trim())
                if (username.isNullOrBlank()) remove(KEY_DEV_TURN_USERNAME) else putString(KEY_DEV_TURN_USERNAME, username.trim())
                if (credential.isNullOrBlank()) remove(KEY_DEV_TURN_CREDENTIAL) else putString(KEY_DEV_TURN_CREDENTIAL, credential.trim())
            }.apply()
        }
    }
}
