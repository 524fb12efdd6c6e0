package ai.garmerix.guardian.push

import ai.garmerix.guardian.verifiedcall.VerifiedCallService
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM messages while the app is in the background or killed.
 *
 * On an incoming-call data push it does exactly one thing — start
 * [VerifiedCallService] in the foreground; the ringing UI is not built here.
 * Non-call pushes ([IncomingCallPush.fromData] returns null) are ignored.
 *
 * Every failure is wrapped in `runCatching` and logged, never thrown into the
 * FCM SDK.
 */
class GuardianFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "[Push] FCM token refreshed")
        // Any exception stops here instead of reaching the FCM SDK.
        runCatching { FcmTokenManager.onTokenRefreshed(applicationContext, token) }
            .onFailure { Log.w(TAG, "[Push] could not handle refreshed token", it) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // A parser exception is treated like an unrecognised push and falls into the ignore
        // branch.
        val push = runCatching { IncomingCallPush.fromData(message.data) }
            .onFailure { Log.w(TAG, "[Push] could not parse incoming push data", it) }
            .getOrNull()
        if (push == null) {
            Log.i(TAG, "[Push] received a push that is not a recognised incoming-call wake \u2014 ignoring")
            return
        }
        Log.i(TAG, "[Push] incoming-call wake for session=${push.sessionId} from=${push.fromUsername}")
        startForegroundOrDrop(push)
    }

    private fun startForegroundOrDrop(call: IncomingCallPush) {
        // Only the caller's username is passed to the service. The session id is used only in the
        // log line above.
        val intent = Intent(applicationContext, VerifiedCallService::class.java)
            .setAction("ai.garmerix.guardian.verifiedcall.action.PUSH_INCOMING_CALL")
            .putExtra("ai.garmerix.guardian.verifiedcall.extra.PEER_USERNAME", call.fromUsername)
        // A foreground start obliges the service to call startForeground promptly. On older API
        // levels ContextCompat falls back to a plain startService.
        runCatching { ContextCompat.startForegroundService(applicationContext, intent) }
            .onFailure {
                Log.w(TAG, "[Push] could not start VerifiedCallService for the incoming-call wake \u2014 the call will simply be missed, same as today with no push integration", it)
            }
    }

    companion object {
        private const val TAG = "VerifiedCall"
    }
}
