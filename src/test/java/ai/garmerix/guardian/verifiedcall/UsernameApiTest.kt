package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.auth.AuthApi
import ai.garmerix.guardian.auth.LocalHttpServer
import ai.garmerix.guardian.chat.DirectoryApi
import ai.garmerix.guardian.storage.SecurePrefs
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UsernameApiTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After fun tearDown() = AuthApi.setBaseUrl(context, null)

    @Test
    fun updateMapsTheServersAnswers() = runBlocking {
        val taken = setOf("alice")
        LocalHttpServer { ex, body ->
            val name = JSONObject(body).optString("callUsername")
            when {
                ex.requestHeaders.getFirst("Cookie") != "garmerix-session=s1" -> 401 to "{}"
                name in taken -> 409 to """{"error":"username-taken"}"""
                !UsernameStore.isValid(name) -> 400 to """{"error":"bad-username"}"""
                else -> 200 to """{"callUsername":"$name"}"""
            }
        }.use { server ->
            AuthApi.setBaseUrl(context, server.baseUrl)
            SecurePrefs.setAuthenticated(context, "a@b.c", "u1", sessionCookie = "s1")
            assertEquals(UsernameApi.UsernameChangeResult.Success("bob"), UsernameApi.update(context, "bob"))
            assertEquals(UsernameApi.UsernameChangeResult.Taken, UsernameApi.update(context, "alice"))
            assertEquals(UsernameApi.UsernameChangeResult.Invalid, UsernameApi.update(context, "x"))
            SecurePrefs.setAuthenticated(context, "a@b.c", "u1", sessionCookie = "stale")
            assertEquals(UsernameApi.UsernameChangeResult.NotSignedIn, UsernameApi.update(context, "bob"))
            SecurePrefs.clearAuthentication(context)
            assertEquals(UsernameApi.UsernameChangeResult.NotSignedIn, UsernameApi.update(context, "bob"))
            assertEquals(4, server.requests.size)
        }
    }

    @Test
    fun directoryListsCallUsernamesOrIsUnavailable() = runBlocking {
        var up = true
        LocalHttpServer { _, _ ->
            if (up) 200 to """{"users":[{"callUsername":"bob"},{"callUsername":"carol"}]}""" else 500 to ""
        }.use { server ->
            AuthApi.setBaseUrl(context, server.baseUrl)
            SecurePrefs.setAuthenticated(context, "a@b.c", "u1", sessionCookie = "s1")
            val result = DirectoryApi.fetch(context) as DirectoryApi.DirectoryResult.Success
            assertEquals(listOf("bob", "carol"), result.users.map { it.callUsername })
            up = false
            assertEquals(DirectoryApi.DirectoryResult.Unavailable, DirectoryApi.fetch(context))
        }
    }
}
