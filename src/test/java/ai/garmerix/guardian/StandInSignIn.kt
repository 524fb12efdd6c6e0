package ai.garmerix.guardian

import ai.garmerix.guardian.auth.AuthApi
import android.content.Context
import kotlinx.coroutines.runBlocking
import standin.StandInBackend

/** Signs in on [backend] as the sign-in gate does: the code read from the stand-in's mailbox, then [completeSignIn]. */
fun signInThroughStandIn(context: Context, backend: StandInBackend, email: String): AuthApi.VerifyResult = runBlocking {
    AuthApi.setBaseUrl(context, backend.baseUrl)
    check(AuthApi.requestOtp(email) == AuthApi.OtpResult.Success)
    AuthApi.verifyOtp(email, backend.mailbox(email).last().takeLast(6)).also { completeSignIn(context, email, it) }
}
