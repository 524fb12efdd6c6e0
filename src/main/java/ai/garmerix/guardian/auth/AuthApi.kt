package ai.garmerix.guardian.auth

import ai.garmerix.guardian.storage.SecurePrefs

import android.content.Context
import android.util.Log

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Calls to the auth server's API.
 *
 * The `app-token` endpoint is authenticated by the session cookie sent in a
 * `Cookie:` header, built by hand for each request rather than kept on the
 * client.
 */
object AuthApi {

    private const val TAG = "VerifiedCall"
    private const val BASE_URL = "https://www.auth-service.example"
    private val SEND_OTP_URL get() = "$activeBaseUrl/api/auth/send-otp"
    private val VERIFY_OTP_URL get() = "$activeBaseUrl/api/auth/verify-otp"
    private val APP_TOKEN_URL get() = "$activeBaseUrl/api/auth/app-token"

    // Setting for the sign-in server (prefs key below); unset or blank means [BASE_URL].
    private const val PREFS_NAME = "guardian_callanalysis_prefs"
    private const val KEY_BASE_URL_OVERRIDE = "auth_base_url_override"

    /** The base URL last read by [baseUrl]; the calls that take no Context use it. */
    @Volatile private var activeBaseUrl: String = BASE_URL

    /** The sign-in server's base URL: the prefs setting if set, else [BASE_URL]. */
    fun baseUrl(context: Context): String {
        val stored = runCatching {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_BASE_URL_OVERRIDE, null)?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }
        }.getOrNull()
        activeBaseUrl = stored ?: BASE_URL
        return activeBaseUrl
    }

    /** Set (non-blank) or clear (null/blank: back to [BASE_URL]) the sign-in server setting. */
    fun setBaseUrl(context: Context, url: String?) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            if (url.isNullOrBlank()) remove(KEY_BASE_URL_OVERRIDE) else putString(KEY_BASE_URL_OVERRIDE, url.trim())
        }.commit()
        baseUrl(context)
    }

    internal const val SESSION_COOKIE_NAME = "garmerix-session"

    internal val JSON = "application/json; charset=utf-8".toMediaType()

    sealed class OtpResult {
        object Success : OtpResult()
        data class Failure(val message: String) : OtpResult()
    }

    sealed class AppTokenResult {
        data class Success(val appToken: String, val refreshedSessionCookie: String? = null) : AppTokenResult()
        // `sessionRejected` = the server actually rejected the session. Only this
        // should lead to a sign-out; any other failure must not.
        data class Failure(val message: String, val sessionRejected: Boolean = false) : AppTokenResult()
    }

    /**
     * What recovering the stored `app_token` looked like.
     *
     * The two failures must be kept apart because their outcomes are opposites.
     */
    sealed class RenewOutcome {
        /** The server issued a fresh app token; the caller should retry with it. */
        data class Renewed(val appToken: String) : RenewOutcome()

        /**
         * The server REJECTED the session. Only now is the signed-in session
         * genuinely dead — the caller signs out.
         */
        object SessionRejected : RenewOutcome()

        /**
         * The token could not be renewed for any other reason. The session may
         * still be valid, so the caller must NOT sign out on the strength of this.
         */
        object TemporarilyUnavailable : RenewOutcome()
    }

    data class VerifyResult(
        val success: Boolean,
        val userId: String? = null,
        val email: String? = null,
        val error: String? = null,
        val appToken: String? = null,
        val sessionCookie: String? = null,
        val callUsername: String? = null
    )

    // A single client shared by every caller (send-otp, verify-otp, app-token).
    // The per-call state that must NOT be shared (the Cookie header) is stamped
    // onto each Request, never onto the client.
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(true)
            .addInterceptor { chain ->
                val original = chain.request()
                // These values are captured before proceed because the redirect is rebuilt from
                // the original request after the response arrives.
                val originalHost = original.url.host
                val originalMethod = original.method
                val originalContentType = original.body?.contentType()

                val response = chain.proceed(original)
                // Only 307 and 308 are handled here, so every other 3xx goes back up the chain
                // unchanged.
                if (response.code !in 307..308) return@addInterceptor response

                val location = response.header("Location") ?: return@addInterceptor response
                // A relative Location is resolved against the request URL; one that cannot be
                // parsed gives null, and the 3xx response is returned unchanged.
                val target = original.url.resolve(location) ?: return@addInterceptor response

                // A 307/308 redirect must NOT be allowed to downgrade the scheme
                // (https→http, which would expose the Cookie header and the POST
                // body) or to switch to a different host (which would otherwise be
                // re-issued with the original Cookie header). Either case returns
                // the raw 3xx response unchanged so callers see the failure.
                val sameHost = target.host.equals(originalHost, ignoreCase = true)
                // This requires the target itself to be https, whatever the original scheme was.
                // An http Location is always refused.
                val sameScheme = target.scheme.equals("https", ignoreCase = true)
                if (!sameHost || !sameScheme) {
                    Log.w(
                        TAG,
                        "[Auth] refusing cross-host or downgrade redirect: " +
                            "${original.url.scheme}://${originalHost} → ${target.scheme}://${target.host}"
                    )
                    return@addInterceptor response
                }

                // Only preserve method + body + Content-Type for 307/308 (the codes
                // that tell the client to replay the method and body).
                val preserveMethod = response.code == 307 || response.code == 308
                val rebuiltBody = if (preserveMethod && original.body != null) {
                    // The body is copied into a byte array so it can be sent a second time; a body
                    // that can only be written once could not be replayed directly.
                    val buffer = okio.Buffer()
                    original.body?.writeTo(buffer)
                    buffer.readByteArray().toRequestBody(originalContentType)
                } else original.body

                val redirected = original.newBuilder()
                    .url(target)
                    .method(
                        if (preserveMethod) originalMethod else "GET",
                        if (preserveMethod) rebuiltBody else null
                    )
                    .build()
                // The 3xx response is closed before the replayed request is issued, so it is not
                // left open.
                response.close()
                chain.proceed(redirected)
            }
            .build()
    }

    /** Prefer the server's `error` field; fall back to `fallback`. */
    internal fun errorMessage(json: JSONObject?, fallback: String): String =
        json?.optString("error")?.takeIf { it.isNotBlank() } ?: fallback

    /** Parse a body into JSON, tolerating a null body or non-JSON response. */
    internal fun safeJson(raw: String?): JSONObject? =
        raw?.let {
            try {
                JSONObject(it)
            } catch (e: Exception) {
                null
            }
        }

    // ── Send OTP ─────────────────────────────────────────────────────────────
    /** POST /api/auth/send-otp { email } → 200 */
    suspend fun requestOtp(email: String): OtpResult = withContext(Dispatchers.IO) {
        val body = JSONObject().apply { put("email", email) }
        val request = Request.Builder()
            .url(SEND_OTP_URL)
            .post(body.toString().toRequestBody(JSON))
            .build()
        // Only IOException is turned into a Failure; other exceptions reach the caller.
        return@withContext try {
            client.newCall(request).execute().use { response ->
                if (response.code == 200) {
                    OtpResult.Success
                } else {
                    val json = safeJson(response.body?.string())
                    OtpResult.Failure(errorMessage(json, "Unable to send code (HTTP ${response.code})"))
                }
            }
        } catch (e: IOException) {
            // If the exception has no message, this reads "Network error: null".
            OtpResult.Failure("Network error: ${e.message}")
        }
    }

    // ── Verify OTP ───────────────────────────────────────────────────────────
    /** POST /api/auth/verify-otp { email, otp } → 200 */
    suspend fun verifyOtp(email: String, otp: String): VerifyResult = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("email", email)
            put("otp", otp)
        }
        val request = Request.Builder()
            .url(VERIFY_OTP_URL)
            .post(body.toString().toRequestBody(JSON))
            .build()
        return@withContext try {
            client.newCall(request).execute().use { response ->
                val json = safeJson(response.body?.string())
                // A 200 whose body is not JSON is treated as a failure, with the message "Invalid
                // code (HTTP 200)".
                if (response.code == 200 && json != null) {
                    // The session value is read from the raw set-cookie headers.
                    val sessionCookie = response.headers("set-cookie")
                        .map { it.substringBefore(";").trim() }
                        .firstOrNull {
                            // This rejects a cookie with an empty value. "garmerix-session=" is 15
                            // characters, the name length 14 plus 1, so it is skipped.
                            // "garmerix-session=abc" is 18 characters, so it is kept and yields
                            // "abc".
                            it.startsWith("$SESSION_COOKIE_NAME=") && it.length > SESSION_COOKIE_NAME.length + 1
                        }
                        ?.removePrefix("$SESSION_COOKIE_NAME=")
                    // optString returns "" for a missing key, and takeIf turns that into null, so
                    // absent fields stay null.
                    VerifyResult(
                        success = true,
                        userId = json.optString("user_id").takeIf { it.isNotEmpty() },
                        email = json.optString("email").takeIf { it.isNotEmpty() },
                        appToken = json.optString("app_token").takeIf { it.isNotEmpty() },
                        sessionCookie = sessionCookie,
                        callUsername = json.optString("callUsername").takeIf { it.isNotEmpty() }
                    )
                } else {
                    VerifyResult(false, error = errorMessage(json, "Invalid code (HTTP ${response.code})"))
                }
            }
        } catch (e: IOException) {
            VerifyResult(false, error = "Network error: ${e.message}")
        }
    }

    // ── Exchange session cookie → mobile-minted JWT ──────────────────────────
    /** GET /api/auth/app-token (Cookie: garmerix-session=...) → 200 */
    suspend fun fetchAppToken(sessionCookie: String): AppTokenResult {
        val request = Request.Builder()
            .url(APP_TOKEN_URL)
            .header("Cookie", "$SESSION_COOKIE_NAME=$sessionCookie")
            .get()
            .build()
        val call = client.newCall(request)
        // The call is enqueued on OkHttp's own threads, so no IO dispatcher is needed. Cancelling
        // the coroutine cancels the HTTP call.
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Each resume is guarded by isActive so a continuation that has already been
                    // cancelled is not resumed.
                    if (cont.isActive) cont.resume(AppTokenResult.Failure("Network error: ${e.message}"))
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val json = safeJson(it.body?.string())
                        // Any code other than 200 fails here, including other 2xx codes and a 3xx
                        // passed back by the interceptor. Only 401 and 403 set sessionRejected.
                        if (it.code != 200) {
                            if (cont.isActive) {
                                cont.resume(
                                    AppTokenResult.Failure(
                                        message = errorMessage(json, "App token request failed (HTTP ${it.code})"),
                                        // 401 / 403 = the session is no longer valid — the ONLY
                                        // case the caller may treat as a genuine sign-out.
                                        sessionRejected = it.code == 401 || it.code == 403
                                    )
                                )
                            }
                            return
                        }
                        // A missing body, non-JSON body or absent key all give "" and end as a
                        // failure with sessionRejected false.
                        val token = json?.optString("app_token").orEmpty()
                        if (token.isEmpty()) {
                            if (cont.isActive) cont.resume(AppTokenResult.Failure("Malformed app_token response"))
                            return
                        }
                        // The refreshed session value is read from the raw set-cookie headers.
                        val refreshedCookie = it.headers("set-cookie")
                            .map { line -> line.substringBefore(";").trim() }
                            .firstOrNull { part ->
                                part.startsWith("$SESSION_COOKIE_NAME=") &&
                                    part.length > SESSION_COOKIE_NAME.length + 1
                            }
                            ?.removePrefix("$SESSION_COOKIE_NAME=")
                        if (cont.isActive) {
                            cont.resume(
                                AppTokenResult.Success(
                                    appToken = token,
                                    refreshedSessionCookie = refreshedCookie
                                )
                            )
                        }
                    }
                }
            })
        }
    }

    /**
     * Return a usable `app_token`, renewing it when it is due or when
     * [forceRefresh] is set. Serialised behind [appTokenMutex] so only ONE
     * refresh is ever in flight.
     */
    suspend fun ensureAppToken(
        context: Context,
        forceRefresh: Boolean = false
    ): String? = appTokenMutex.withLock {
        baseUrl(context)
        // The stored token is read inside the mutex, so a caller that waited behind a refresh sees
        // the token that refresh stored.
        val existing = SecurePrefs.getAppToken(context)
        val now = System.currentTimeMillis()

        // Healthy and not yet due: make no call to the server.
        // A *forced* renewal skips this, because a server rejection is a fact
        // the local clock cannot correct.
        if (!forceRefresh && existing != null && !AppTokenExpiry.needsRenewal(existing, now)) {
            return@withLock existing
        }

        // This is reached only when a renewal is due or forced. When not signed in, even an
        // unexpired stored token is not returned.
        if (!SecurePrefs.isAuthenticated(context)) return@withLock null

        val sessionCookie = SecurePrefs.getSessionCookie(context)
        if (sessionCookie != null) {
            // With a stored cookie, the fetch result alone decides the return value. The final
            // line is reached only when no cookie is stored.
            return@withLock when (val fresh = fetchAppToken(sessionCookie)) {
                is AppTokenResult.Success -> {
                    // Email and user id are re-read from storage so that setAuthenticated writes
                    // them back alongside the new token. A missing email is stored as "".
                    val email = SecurePrefs.getEmail(context).orEmpty()
                    val userId = SecurePrefs.getUserId(context)
                    SecurePrefs.setAuthenticated(
                        context,
                        email = email,
                        userId = userId,
                        appToken = fresh.appToken,
                        sessionCookie = fresh.refreshedSessionCookie
                    )
                    Log.i(TAG, "[AppToken] renewed — next renewal due within 24h of its expiry")
                    fresh.appToken
                }
                is AppTokenResult.Failure -> {
                    // The refresh failed; keep the last token only if it is
                    // still valid.
                    Log.w(TAG, "[AppToken] renewal failed (sessionRejected=${fresh.sessionRejected}) — falling back to the stored token if it is still valid")
                    // This holds even when sessionRejected is true: an unexpired stored token is
                    // still returned. Signing out is left to renewAppToken's callers.
                    existing?.takeIf { !AppTokenExpiry.isExpired(it, now) }
                }
            }
        }

        // With no stored cookie, no request is made; the stored token is returned only if it is
        // unexpired, otherwise null.
        if (existing != null && !AppTokenExpiry.isExpired(existing, now)) existing else null
    }

    /**
     * Re-mint the app token because the relay rejected the current one, and let
     * the caller retry.
     *
     * Two cases must be told apart because their outcomes are opposites:
     *   • the TOKEN is stale → [RenewOutcome.Renewed]; the session is fine.
     *   • the SESSION is gone → [RenewOutcome.SessionRejected]; sign out.
     * Any other failure is [RenewOutcome.TemporarilyUnavailable] and must not
     * sign the user out.
     */
    suspend fun renewAppToken(context: Context): RenewOutcome {
        baseUrl(context)
        // No stored sign-in or cookie means there is nothing to renew with. This is reported as
        // SessionRejected without any request.
        if (!SecurePrefs.isAuthenticated(context)) return RenewOutcome.SessionRejected
        if (SecurePrefs.getSessionCookie(context) == null) return RenewOutcome.SessionRejected

        // Unlike ensureAppToken, this always calls the server and does not look at the stored
        // token's expiry.
        return appTokenMutex.withLock {
            when (val fresh = fetchAppToken(
                SecurePrefs.getSessionCookie(context) ?: return@withLock RenewOutcome.SessionRejected
            )) {
                is AppTokenResult.Success -> {
                    val email = SecurePrefs.getEmail(context).orEmpty()
                    val userId = SecurePrefs.getUserId(context)
                    SecurePrefs.setAuthenticated(
                        context,
                        email = email,
                        userId = userId,
                        appToken = fresh.appToken,
                        sessionCookie = fresh.refreshedSessionCookie
                    )
                    Log.i(TAG, "[AppToken] re-minted after a relay rejection — recovering without signing the user out")
                    RenewOutcome.Renewed(fresh.appToken)
                }
                is AppTokenResult.Failure ->
                    if (fresh.sessionRejected) RenewOutcome.SessionRejected
                    else RenewOutcome.TemporarilyUnavailable
            }
        }
    }

    /** One app-token refresh at a time, process-wide. */
    private val appTokenMutex = Mutex()
}
