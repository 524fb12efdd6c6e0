package ai.garmerix.guardian.chat

import ai.garmerix.guardian.auth.AuthApi
import ai.garmerix.guardian.storage.SecurePrefs

import android.content.Context

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * The directory of call usernames on the auth server, read best-effort for the contact list.
 * Authenticated by the session cookie, like [AuthApi.fetchAppToken].
 */
object DirectoryApi {

    data class DirectoryUser(val callUsername: String)

    sealed class DirectoryResult {
        data class Success(val users: List<DirectoryUser>) : DirectoryResult()
        object Unavailable : DirectoryResult()
    }

    /** GET /api/auth/directory (Cookie: garmerix-session=...) → 200 { users: [{ callUsername }] } */
    suspend fun fetch(context: Context): DirectoryResult = withContext(Dispatchers.IO) {
        if (!SecurePrefs.isAuthenticated(context)) return@withContext DirectoryResult.Unavailable
        val sessionCookie = SecurePrefs.getSessionCookie(context)
            ?: return@withContext DirectoryResult.Unavailable
        val request = Request.Builder()
            .url("${AuthApi.baseUrl(context)}/api/auth/directory")
            .header("Cookie", "${AuthApi.SESSION_COOKIE_NAME}=$sessionCookie")
            .get()
            .build()
        return@withContext try {
            AuthApi.client.newCall(request).execute().use { response ->
                val users = AuthApi.safeJson(response.body?.string())?.optJSONArray("users")
                if (response.code != 200 || users == null) return@use DirectoryResult.Unavailable
                DirectoryResult.Success(
                    (0 until users.length())
                        .mapNotNull { users.optJSONObject(it)?.optString("callUsername")?.takeIf { n -> n.isNotEmpty() } }
                        .map { DirectoryUser(it) },
                )
            }
        } catch (e: IOException) {
            DirectoryResult.Unavailable
        }
    }
}
