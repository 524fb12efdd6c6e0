package ai.garmerix.guardian.sos

import ai.garmerix.guardian.auth.AuthApi

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * [NomineeAcceptanceApi] against the server: it emails the invite and records the nominee's
 * acceptance. Same base URL and client as [SosApiClient].
 */
class NomineeAcceptanceApiClient(context: Context) : NomineeAcceptanceApi {

    private val appContext = context.applicationContext

    // ── Send invite ──────────────────────────────────────────────────────────
    /** POST /api/sos/nominee-invite { nomineeId, nomineeName, nomineeEmail, protectedUserName } → 200 */
    override suspend fun sendInvite(
        nomineeId: String,
        nomineeName: String,
        nomineeEmail: String,
        protectedUserName: String,
    ): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("nomineeId", nomineeId)
            put("nomineeName", nomineeName)
            put("nomineeEmail", nomineeEmail)
            put("protectedUserName", protectedUserName)
        }
        val request = SosApiClient.authorized(appContext, Request.Builder().url(SosApiClient.url(appContext, SosApiClient.NOMINEE_INVITE_PATH)))
            .post(body.toString().toRequestBody(AuthApi.JSON))
            .build()
        // An IOException reaches the caller, which counts it as not sent.
        AuthApi.client.newCall(request).execute().use { it.code == 200 }
    }

    // ── Check acceptance ─────────────────────────────────────────────────────
    /** GET /api/sos/nominee-status?nomineeId=... → 200 { accepted, acceptedAtMillis? } */
    override suspend fun checkAccepted(nomineeId: String): Long? = withContext(Dispatchers.IO) {
        val url = SosApiClient.url(appContext, SosApiClient.NOMINEE_STATUS_PATH).toHttpUrl().newBuilder()
            .addQueryParameter("nomineeId", nomineeId)
            .build()
        val request = SosApiClient.authorized(appContext, Request.Builder().url(url)).get().build()
        AuthApi.client.newCall(request).execute().use { response ->
            val json = AuthApi.safeJson(response.body?.string())
            // Anything but a 200 saying accepted, with a timestamp, reads as not accepted yet.
            if (response.code != 200 || json == null || !json.optBoolean("accepted")) return@use null
            json.optLong("acceptedAtMillis", -1L).takeIf { it >= 0L }
        }
    }
}
