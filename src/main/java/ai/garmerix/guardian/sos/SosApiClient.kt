package ai.garmerix.guardian.sos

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
 * [SosNotificationSender] that relays alerts and retractions through the server, which emails
 * the nominee. Uses the auth server's base URL and HTTP client ([AuthApi]); the stored app
 * token, when there is one, goes along as a Bearer token.
 */
class SosApiClient(context: Context) : SosNotificationSender {

    private val appContext = context.applicationContext

    // ── Send alert ───────────────────────────────────────────────────────────
    /**
     * POST /api/sos/alert { nomineeEmail, nomineeName, protectedUserName, protectedUserEmail?,
     * subject, body, triggerRule, firedAtMillis } → 200 { alertId }
     */
    override suspend fun sendAlert(request: SosAlertRequest): SosSendResult {
        val body = JSONObject().apply {
            put("nomineeEmail", request.nomineeEmail)
            put("nomineeName", request.nomineeName)
            put("protectedUserName", request.protectedUserName)
            request.protectedUserEmail?.let { put("protectedUserEmail", it) }
            put("subject", request.subject)
            put("body", request.body)
            put("triggerRule", request.triggerRule)
            put("firedAtMillis", request.firedAtMillis)
        }
        return post(url(appContext, ALERT_PATH), body, "Unable to send SOS alert")
    }

    // ── Send retraction ──────────────────────────────────────────────────────
    /** POST /api/sos/retraction { alertId, subject, body, retractedAtMillis } → 200 { alertId } */
    override suspend fun sendRetraction(request: SosRetractionRequest): SosSendResult {
        val body = JSONObject().apply {
            put("alertId", request.alertId)
            put("subject", request.subject)
            put("body", request.body)
            put("retractedAtMillis", request.retractedAtMillis)
        }
        return post(url(appContext, RETRACTION_PATH), body, "Unable to send retraction")
    }

    private suspend fun post(url: String, body: JSONObject, failure: String): SosSendResult =
        withContext(Dispatchers.IO) {
            val request = authorized(appContext, Request.Builder().url(url))
                .post(body.toString().toRequestBody(AuthApi.JSON))
                .build()
            // Only IOException is turned into a failed result; other exceptions reach the caller.
            try {
                AuthApi.client.newCall(request).execute().use { response ->
                    val json = AuthApi.safeJson(response.body?.string())
                    if (response.code == 200) {
                        SosSendResult(success = true, alertId = json?.optString("alertId")?.takeIf { it.isNotEmpty() })
                    } else {
                        SosSendResult(false, error = AuthApi.errorMessage(json, "$failure (HTTP ${response.code})"))
                    }
                }
            } catch (e: IOException) {
                SosSendResult(false, error = "Network error: ${e.message}")
            }
        }

    companion object {
        internal const val ALERT_PATH = "/api/sos/alert"
        internal const val RETRACTION_PATH = "/api/sos/retraction"
        internal const val NOMINEE_INVITE_PATH = "/api/sos/nominee-invite"
        internal const val NOMINEE_STATUS_PATH = "/api/sos/nominee-status"

        // The auth server's base URL, from the same setting as AuthApi's.
        internal fun url(context: Context, path: String): String = AuthApi.baseUrl(context) + path

        /** Adds `Authorization: Bearer <app_token>` when a token is stored. */
        internal fun authorized(context: Context, builder: Request.Builder): Request.Builder =
            SecurePrefs.getAppToken(context)?.let { builder.header("Authorization", "Bearer $it") } ?: builder
    }
}
