package ai.garmerix.guardian.verifiedcall

import android.content.Context
import android.content.SharedPreferences

object UsernameStore {

  private const val PREFS_NAME = "guardian_callanalysis_prefs"
  private const val KEY_USERNAME = "verifiedcall_username"

  /**
   * The anchors make the whole string match, so "bob_1" passes, while "Bob" (uppercase) and "ab"
   * (too short) fail.
   */
  private val USERNAME_RE = Regex("^[a-z0-9._-]{3,20}$")

  /** 3–20 characters from lowercase a-z, 0-9, '.', '_' and '-'. */
  fun isValid(username: String): Boolean = USERNAME_RE.matches(username)

  /**
   * The application context is used, so any Context passed in reaches the same private preferences
   * file.
   */
  private fun prefs(context: Context): SharedPreferences =
      context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  /** null until the user has set one, or when the stored value is blank or unreadable. */
  fun get(context: Context): String? =
      runCatching { prefs(context).getString(KEY_USERNAME, null) }.getOrNull()
          ?.takeIf { it.isNotBlank() }

  /**
   * Store the username if its format is valid.
   *
   * @return false when the format is invalid or the write throws; true otherwise.
   */
  fun set(context: Context, username: String): Boolean {
    if (!isValid(username)) return false
    return runCatching {
          // apply() writes to disk asynchronously, so true only means the edit was queued and a
          // later disk error is not reported.
          prefs(context).edit().putString(KEY_USERNAME, username).apply()
        }
        .isSuccess
  }
}
