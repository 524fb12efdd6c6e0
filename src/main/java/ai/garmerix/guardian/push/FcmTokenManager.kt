package ai.garmerix.guardian.push

import ai.garmerix.guardian.verifiedcall.VerifiedCallService
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging

/**
 * FCM client lifecycle.
 *
 * Responsibilities, deliberately thin:
 *  - obtain the current FCM token;
 *  - persist it ([FcmTokenStore]) and trigger a (re-)registration through
 *    [VerifiedCallService] when it is new or changed.
 *
 * Every Firebase call is wrapped in `runCatching`. A missing or unusable
 * Firebase setup simply leaves push disabled and is logged once.
 */
object FcmTokenManager {

    private const val TAG = "VerifiedCall"

    /** Set after the first init failure so the info note is logged exactly once. */
    @Volatile
    private var warnedMissingConfig = false

    /**
     * Fetch the current FCM token (asynchronously) and, when it is new/changed,
     * persist it and kick a (re-)registration. Never throws.
     */
    fun ensureTokenFetched(context: Context) {
        // The listener runs later, so keep only the application context rather than a caller's
        // context that may be gone by then.
        val appCtx = context.applicationContext
        runCatching {
            // Only synchronous failures, such as Firebase not being initialised, reach onFailure.
            // A failed token fetch arrives in the listener instead.
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.i(TAG, "[Push] FCM token fetch failed/unavailable \u2014 cold-start ringing stays disabled until it succeeds", task.exception)
                        return@addOnCompleteListener
                    }
                    val token = task.result
                    // Read the stored token before writing. Comparing after the write would
                    // compare the token with itself and never re-register.
                    val previous = FcmTokenStore.get(appCtx)
                    if (FcmTokenStore.shouldReRegister(previous, token)) {
                        Log.i(TAG, "[Push] FCM token obtained/changed \u2014 persisting and re-registering")
                        // The token is persisted before registration is triggered. An unchanged
                        // token skips both steps.
                        FcmTokenStore.set(appCtx, token)
                        triggerReRegister(appCtx)
                    }
                }
        }.onFailure { logMissingConfigOnce(it) }
    }

    /**
     * Called from [ai.garmerix.guardian.push.GuardianFirebaseMessagingService.onNewToken].
     * Persists the token and re-registers when it changed.
     */
    fun onTokenRefreshed(context: Context, newToken: String) {
        val appCtx = context.applicationContext
        // A blank token leaves the stored token untouched and triggers nothing.
        if (newToken.isBlank()) return
        // This must be read before set() below, or shouldReRegister would compare the new token
        // with itself and always return false.
        val previous = FcmTokenStore.get(appCtx)
        FcmTokenStore.set(appCtx, newToken)
        if (FcmTokenStore.shouldReRegister(previous, newToken)) {
            triggerReRegister(appCtx)
        }
    }

    /**
     * Ask the signaling service to (re-)register. Fire-and-forget: failures are
     * only logged.
     */
    private fun triggerReRegister(context: Context) {
        runCatching {
            // A plain startService can throw while the app is in the background on newer Android.
            // That failure is caught and logged.
            context.startService(
                Intent(context, VerifiedCallService::class.java)
                    .setAction("ai.garmerix.guardian.verifiedcall.action.REGISTER")
            )
        }.onFailure {
            Log.w(TAG, "[Push] could not trigger re-registration after a new FCM token", it)
        }
    }

    private fun logMissingConfigOnce(t: Throwable) {
        if (warnedMissingConfig) return
        warnedMissingConfig = true
        Log.i(TAG, "[Push] Firebase is not configured on this build (no google-services.json) \u2014 cold-start call ringing is disabled; every other Verified Call feature is unaffected", t)
    }
}
