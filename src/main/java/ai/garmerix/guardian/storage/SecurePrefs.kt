package ai.garmerix.guardian.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Encrypted SharedPreferences keyed to a master key in the Android Keystore.
 * Used for: auth_state, last_verified_at, install_id, token state.
 */
object SecurePrefs {
  const val KEY_APP_TOKEN = "auth_app_token"
  const val KEY_SESSION_COOKIE = "auth_session_cookie"

  private const val KEY_AUTHENTICATED = "authenticated"
  private const val KEY_EMAIL = "auth_email"
  private const val KEY_USER_ID = "auth_user_id"
  private const val KEY_VERIFIED_AT = "auth_verified_at_millis"
  private const val KEY_INSTALL_ID = "install_id"
  private const val KEY_MONITOR_ENABLED = "monitor_enabled"
  private const val KEY_EGRESS_EXPLAINER_SEEN = "egress_explainer_seen"
  private const val KEY_ONBOARDING_COMPLETE = "onboarding_complete"

  private const val FILE_NAME = "guardian_secure_prefs"
  private const val FALLBACK_FILE_NAME = "guardian_secure_prefs_fallback"

  @Volatile private var cached: SharedPreferences? = null
  private val _authState = MutableStateFlow(false)
  val authState: StateFlow<Boolean> = _authState.asStateFlow()

  private fun prefs(context: Context): SharedPreferences {
    // Fast path reads the volatile cache without locking. The synchronized block re-checks it, so
    // the prefs are built at most once per process.
    cached?.let { return it }
    return synchronized(this) {
      cached ?: run {
        val p =
          try {
            val masterKey =
              MasterKey.Builder(context.applicationContext)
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
            // Keystore unavailable: fall back to plain SharedPreferences rather
            // than crashing the process. The auth token won't be encrypted at
            // rest in this case, but the app keeps working.
            Log.w(TAG, "EncryptedSharedPreferences unavailable, falling back to plain prefs", e)
            // A separate file name keeps plain reads away from the encrypted file. Values written
            // there are not visible here, so auth reads as false after a fallback.
            context.applicationContext.getSharedPreferences(FALLBACK_FILE_NAME, Context.MODE_PRIVATE)
          }
        // Seed authState from current pref value so callers that read authState
        // before any set/clear writes still observe the correct initial state.
        _authState.value = try { p.getBoolean(KEY_AUTHENTICATED, false) } catch (e: Exception) { false }
        // Publish only after authState is seeded, so a caller that takes the fast path never sees
        // the prefs before the seed.
        cached = p
        p
      }
    }
  }

  fun isAuthenticated(context: Context): Boolean {
    // Defensive: never throw from a getter.
    return try {
      prefs(context).getBoolean(KEY_AUTHENTICATED, false)
    } catch (e: Exception) {
      false
    }
  }

  fun setAuthenticated(
    context: Context,
    email: String,
    userId: String?,
    appToken: String? = null,
    sessionCookie: String? = null
  ) {
    try {
      val editor = prefs(context).edit()
        .putBoolean(KEY_AUTHENTICATED, true)
        .putString(KEY_EMAIL, email)
        .putString(KEY_USER_ID, userId)
        .putLong(KEY_VERIFIED_AT, System.currentTimeMillis())
      // A null token or cookie leaves any stored value in place. Use clearAppToken or
      // clearAuthentication to remove one.
      if (appToken != null) editor.putString(KEY_APP_TOKEN, appToken)
      if (sessionCookie != null) editor.putString(KEY_SESSION_COOKIE, sessionCookie)
      editor.apply()
      // apply() updates the in-memory map at once and writes to disk later, so collectors reacting
      // to this emission read the new values.
      _authState.value = true
    } catch (e: Exception) {
    }
  }

  /**
   * Only the token is removed. The authenticated flag and authState stay as they were.
   */
  fun clearAppToken(context: Context) {
    try {
      prefs(context).edit().remove(KEY_APP_TOKEN).apply()
    } catch (e: Exception) {
    }
  }

  /** Keys removed by [clearAuthentication]. */
  internal val AUTH_STATE_KEYS = listOf(
    KEY_AUTHENTICATED,
    KEY_EMAIL,
    KEY_USER_ID,
    KEY_VERIFIED_AT,
    KEY_APP_TOKEN,
    KEY_SESSION_COOKIE,
  )

  fun clearAuthentication(context: Context) {
    try {
      val editor = prefs(context).edit()
      // The install ID and the monitor, explainer and onboarding flags are not in AUTH_STATE_KEYS,
      // so they survive sign-out.
      AUTH_STATE_KEYS.forEach { editor.remove(it) }
      editor.apply()
      _authState.value = false
    } catch (e: Exception) {
    }
  }

  fun getEmail(context: Context): String? =
    try { prefs(context).getString(KEY_EMAIL, null) } catch (e: Exception) { null }

  fun getUserId(context: Context): String? =
    try { prefs(context).getString(KEY_USER_ID, null) } catch (e: Exception) { null }

  fun getAppToken(context: Context): String? =
    try { prefs(context).getString(KEY_APP_TOKEN, null) } catch (e: Exception) { null }

  fun getSessionCookie(context: Context): String? =
    try { prefs(context).getString(KEY_SESSION_COOKIE, null) } catch (e: Exception) { null }

  /**
   * A read failure and an unset key both give false.
   */
  fun isMonitorEnabled(context: Context): Boolean {
    // Defensive read — never throw on a keystore glitch. Default off.
    return runCatching { prefs(context).getBoolean(KEY_MONITOR_ENABLED, false) }
      .getOrDefault(false)
  }

  fun setMonitorEnabled(context: Context, enabled: Boolean) {
    // A failed write is ignored rather than crashing the caller.
    runCatching { prefs(context).edit().putBoolean(KEY_MONITOR_ENABLED, enabled).apply() }
  }

  /**
   * Flag flipped once the one-time egress explainer has been shown. Default false.
   */
  fun hasSeenEgressExplainer(context: Context): Boolean {
    return runCatching { prefs(context).getBoolean(KEY_EGRESS_EXPLAINER_SEEN, false) }
      .getOrDefault(false)
  }

  fun markEgressExplainerSeen(context: Context) {
    runCatching { prefs(context).edit().putBoolean(KEY_EGRESS_EXPLAINER_SEEN, true).apply() }
  }

  /**
   * Tracks whether the onboarding flow has been completed. Default false.
   */
  fun isOnboardingComplete(context: Context): Boolean {
    return runCatching { prefs(context).getBoolean(KEY_ONBOARDING_COMPLETE, false) }
      .getOrDefault(false)
  }

  fun setOnboardingComplete(context: Context, complete: Boolean) {
    runCatching { prefs(context).edit().putBoolean(KEY_ONBOARDING_COMPLETE, complete).apply() }
  }

  /**
   * The ID is stable while the prefs file exists. If the prefs throw, every call returns a
   * different UUID.
   */
  fun getOrCreateInstallId(context: Context): String {
    return try {
      val p = prefs(context)
      p.getString(KEY_INSTALL_ID, null) ?: run {
        val fresh = UUID.randomUUID().toString()
        p.edit().putString(KEY_INSTALL_ID, fresh).apply()
        fresh
      }
    } catch (e: Exception) {
      // Best-effort: if the prefs can't be read or written, return a fresh UUID
      // for this session.
      UUID.randomUUID().toString()
    }
  }

  private const val TAG = "SecurePrefs"
}
