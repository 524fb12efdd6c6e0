package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.auth.AuthApi
import ai.garmerix.guardian.storage.SecurePrefs

import android.content.Context

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Changes this account's call username on the auth server. Authenticated by the session cookie,
 * like [AuthApi.fetchAppToken].
 */
object UsernameApi {

    sealed class UsernameChangeResult {
        /** The server stored the name; [callUsername] is the name as the server keeps it. */
        data class Success(val callUsername: String) : UsernameChangeResult()
        object Taken : UsernameChangeResult()
        object NotSignedIn : UsernameChangeResult()
        object Invalid : UsernameChangeResult()
        object Unavailable : UsernameChangeResult()
    }

    /** POST /api/auth/call-username { callUsername } (Cookie: garmerix-session=...) → 200 { callUsername } */
    suspend fun update(context: Context, name: String): UsernameChangeResult = withContext(Dispatchers.IO) {
        if (!SecurePrefs.isAuthenticated(context)) return@withContext UsernameChangeResult.NotSignedIn
        val sessionCookie = SecurePrefs.getSessionCookie(context)
            ?: return@withContext UsernameChangeResult.NotSignedIn
        val body = JSONObject().apply { put("callUsername", name) }
        val request = Request.Builder()
            .url("${AuthApi.baseUrl(context)}/api/auth/call-username")
            .header("Cookie", "${AuthApi.SESSION_COOKIE_NAME}=$sessionCookie")
            .post(body.toString().toRequestBody(AuthApi.JSON))
            .build()
        return@withContext try {
            AuthApi.client.newCall(request).execute().use { response ->
                val json = AuthApi.safeJson(response.body?.string())
                when (response.code) {
                    200 -> json?.optString("callUsername")?.takeIf { it.isNotEmpty() }
                        ?.let { UsernameChangeResult.Success(it) }
                        ?: UsernameChangeResult.Unavailable
                    409 -> UsernameChangeResult.Taken
                    400 -> UsernameChangeResult.Invalid
                    401, 403 -> UsernameChangeResult.NotSignedIn
                    else -> UsernameChangeResult.Unavailable
                }
            }
        } catch (e: IOException) {
            UsernameChangeResult.Unavailable
        }
    }
}
