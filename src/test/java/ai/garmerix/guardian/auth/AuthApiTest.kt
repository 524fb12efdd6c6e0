package ai.garmerix.guardian.auth

import ai.garmerix.guardian.signInThroughStandIn
import ai.garmerix.guardian.storage.SecurePrefs
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInBackend

@RunWith(RobolectricTestRunner::class)
class AuthApiTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend().start()

    @After fun tearDown() {
        AuthApi.setBaseUrl(context, null)
        backend.shutdown()
    }

    private fun signIn(email: String) = signInThroughStandIn(context, backend, email)

    @Test
    fun ensureAppTokenRenewsOnlyATokenWithin24hOfExpiry() = runBlocking {
        val healthy = signIn("a@example.com").appToken!!
        assertEquals(healthy, AuthApi.ensureAppToken(context))

        val due = jwt("""{"exp":${System.currentTimeMillis() / 1000 + 3600}}""")
        SecurePrefs.setAuthenticated(context, "a@example.com", SecurePrefs.getUserId(context), appToken = due)
        val fresh = AuthApi.ensureAppToken(context)!!
        assertNotEquals(due, fresh)
        assertTrue(AppTokenExpiry.expiresAtMillis(fresh)!! - System.currentTimeMillis() > AppTokenExpiry.RENEW_BEFORE_MS)
        assertEquals(fresh, SecurePrefs.getAppToken(context))
    }

    @Test
    fun renewAppTokenIsSessionRejectedOnlyWhenTheServerRefusesTheSession() = runBlocking {
        signIn("b@example.com")
        assertTrue(AuthApi.renewAppToken(context) is AuthApi.RenewOutcome.Renewed)
        SecurePrefs.setAuthenticated(context, "b@example.com", "u1", sessionCookie = "stale")
        assertEquals(AuthApi.RenewOutcome.SessionRejected, AuthApi.renewAppToken(context))
        backend.shutdown()
        assertEquals(AuthApi.RenewOutcome.TemporarilyUnavailable, AuthApi.renewAppToken(context))
    }
}
