package ai.garmerix.guardian.telemetry

import ai.garmerix.guardian.auth.AuthApi
import android.content.Context
import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Fire-and-forget usage events (e.g. "monitor_started", "block_added") to the auth server:
 * POST /api/telemetry { event, userId?, ts } → 2xx. A failure is only logged.
 */
object TelemetryClient {
    private const val TAG = "TelemetryClient"

    fun send(context: Context, event: String, userId: String?) {
        val body = JSONObject().apply {
            put("event", event)
            if (userId != null) put("userId", userId)
            put("ts", System.currentTimeMillis())
        }
        val request = Request.Builder()
            .url("${AuthApi.baseUrl(context)}/api/telemetry")
            .post(body.toString().toRequestBody(AuthApi.JSON))
            .build()
        AuthApi.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "telemetry event $event not sent: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }
}
