package ai.garmerix.guardian.auth

import ai.garmerix.guardian.storage.SecurePrefs
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthApiTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val nowS get() = System.currentTimeMillis() / 1000

    @After fun tearDown() = AuthApi.setBaseUrl(context, null)

    @Test
    fun ensureAppTokenRenewsADueTokenFromTheConfiguredServerWithTheSessionCookie() = runBlocking {
        val fresh = jwt("""{"exp":${nowS + 7 * 86400}}""")
        LocalHttpServer { ex, _ ->
            if (ex.requestURI.path == "/api/auth/app-token" && ex.requestHeaders.getFirst("Cookie") == "garmerix-session=s1") {
                200 to """{"app_token":"$fresh"}"""
            } else 401 to """{"error":"no session"}"""
        }.use { server ->
            AuthApi.setBaseUrl(context, server.baseUrl + "/")
            val healthy = jwt("""{"exp":${nowS + 3 * 86400}}""")
            SecurePrefs.setAuthenticated(context, "a@b.c", "u1", appToken = healthy, sessionCookie = "s1")
            assertEquals(healthy, AuthApi.ensureAppToken(context))
            assertTrue(server.requests.isEmpty())

            SecurePrefs.setAuthenticated(context, "a@b.c", "u1", appToken = jwt("""{"exp":${nowS + 3600}}"""))
            assertEquals(fresh, AuthApi.ensureAppToken(context))
            assertEquals(listOf("GET /api/auth/app-token"), server.requests)
            assertEquals(fresh, SecurePrefs.getAppToken(context))
        }
    }

    @Test
    fun renewAppTokenSignsOutOnlyWhenTheSessionIsRejected() = runBlocking {
        var code = 401
        LocalHttpServer { _, _ -> code to """{"error":"x"}""" }.use { server ->
            AuthApi.setBaseUrl(context, server.baseUrl)
            SecurePrefs.setAuthenticated(context, "a@b.c", "u1", sessionCookie = "s1")
            assertEquals(AuthApi.RenewOutcome.SessionRejected, AuthApi.renewAppToken(context))
            code = 503
            assertEquals(AuthApi.RenewOutcome.TemporarilyUnavailable, AuthApi.renewAppToken(context))
        }
    }
}
