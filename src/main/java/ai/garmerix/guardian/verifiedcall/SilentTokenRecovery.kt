package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.auth.AuthApi
import ai.garmerix.guardian.storage.SecurePrefs
import android.util.Log
import kotlinx.coroutines.CoroutineScope

/**
 * Silent recovery for a dead/expired appToken — so an already-signed-in user
 * never has to sign in by hand. Instead: try to quietly mint a fresh token
 * from the stored session cookie and re-register; sign in manually only when
 * even that genuinely fails (i.e. the session cookie itself is dead).
 */
internal suspend fun CoroutineScope.silentTokenRecovery(
    service: VerifiedCallService,
    code: String,
    reason: String,
) {
    // Any exception from the renew call counts as temporary, so a thrown error never clears the
    // stored session.
    when (val outcome = try {
        AuthApi.renewAppToken(service.applicationContext)
    } catch (e: Exception) {
        Log.w("VerifiedCall", "[VerifiedCall][Username] re-mint threw — treating as temporary", e)
        AuthApi.RenewOutcome.TemporarilyUnavailable
    }) {
        is AuthApi.RenewOutcome.Renewed -> {
            Log.i("VerifiedCall", "[VerifiedCall][Username] token re-minted after code=$code — re-registering, user never sees this")
            // Re-registering is posted to the main handler, as is every other state change in this
            // function.
            service.mainHandler.post {
                service.handleActionRegister()
            }
        }

        is AuthApi.RenewOutcome.SessionRejected -> {
            Log.w("VerifiedCall", "[VerifiedCall][Username] session cookie rejected too (code=$code) — this genuinely needs a fresh sign-in; clearing session")
            // Stored credentials are cleared only on SessionRejected; Renewed and
            // TemporarilyUnavailable keep them.
            service.mainHandler.post {
                clearSessionAndNotify(service, reason)
            }
        }

        is AuthApi.RenewOutcome.TemporarilyUnavailable -> {
            // Don't log the user out over a transient server/network problem —
            // the connection will retry on its own.
            Log.w("VerifiedCall", "[VerifiedCall][Username] could not reach the token endpoint (code=$code) — keeping the session, will retry on reconnect")
            service.mainHandler.post {
                // The fixed retry message replaces the original failure reason here.
                VerifiedCallRepository.update(SilentRecoveryFailedUpdate)
                service.updateNotification("Garmerix Verified Call — reconnecting…")
            }
        }
    }
}

private fun clearSessionAndNotify(service: VerifiedCallService, reason: String) {
    // A failure to clear storage is only logged; the state update and notification still go ahead.
    runCatching {
        SecurePrefs.clearAuthentication(service.applicationContext)
    }.onFailure {
        Log.w("VerifiedCall", "[VerifiedCall][Username] could not clear stored session", it)
    }
    VerifiedCallRepository.update(SilentRecoveryAuthFailedUpdate(reason))
    service.updateNotification("Garmerix Verified Call — $reason")
}
