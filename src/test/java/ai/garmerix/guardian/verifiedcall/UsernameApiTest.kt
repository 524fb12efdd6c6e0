package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.signInThroughStandIn
import ai.garmerix.guardian.auth.AuthApi
import ai.garmerix.guardian.chat.DirectoryApi
import ai.garmerix.guardian.storage.SecurePrefs
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInBackend

@RunWith(RobolectricTestRunner::class)
class UsernameApiTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend().start()

    @Before fun setUp() = AuthApi.setBaseUrl(context, backend.baseUrl)

    @After fun tearDown() {
        AuthApi.setBaseUrl(context, null)
        backend.shutdown()
    }

    private fun signIn(email: String) = signInThroughStandIn(context, backend, email)

    @Test
    fun changeIsTakenInvalidOrNeedsASignIn() = runBlocking {
        signIn("bob@example.com")
        assertEquals(UsernameApi.UsernameChangeResult.Success("bob"), UsernameApi.update(context, "bob"))
        signIn("alice@example.com")
        assertEquals(UsernameApi.UsernameChangeResult.Taken, UsernameApi.update(context, "bob"))
        assertEquals(UsernameApi.UsernameChangeResult.Invalid, UsernameApi.update(context, "x"))
        assertEquals(UsernameApi.UsernameChangeResult.Success("alice"), UsernameApi.update(context, "alice"))
        SecurePrefs.setAuthenticated(context, "alice@example.com", "u1", sessionCookie = "stale")
        assertEquals(UsernameApi.UsernameChangeResult.NotSignedIn, UsernameApi.update(context, "alice"))
        SecurePrefs.clearAuthentication(context)
        assertEquals(UsernameApi.UsernameChangeResult.NotSignedIn, UsernameApi.update(context, "alice"))
    }

    @Test
    fun directoryListsTheOtherCallUsernamesOrIsUnavailable() = runBlocking {
        signIn("bob@example.com")
        UsernameApi.update(context, "bob")
        signIn("alice@example.com")
        UsernameApi.update(context, "alice")
        val result = DirectoryApi.fetch(context) as DirectoryApi.DirectoryResult.Success
        assertEquals(listOf("bob"), result.users.map { it.callUsername })
        backend.shutdown()
        assertEquals(DirectoryApi.DirectoryResult.Unavailable, DirectoryApi.fetch(context))
    }
}
