package ai.garmerix.guardian.auth

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A JWT with [payload] as its claims (unsigned: only the exp claim is read). */
fun jwt(payload: String): String {
    val enc = Base64.getUrlEncoder().withoutPadding()
    return enc.encodeToString("""{"alg":"HS256"}""".toByteArray()) + "." +
        enc.encodeToString(payload.toByteArray()) + ".sig"
}

class AppTokenExpiryTest {
    @Test
    fun readsExpAndRenewsWithin24hOfIt() {
        val token = jwt("""{"sub":"u1","exp":100000}""")
        assertEquals(100_000_000L, AppTokenExpiry.expiresAtMillis(token))
        assertFalse(AppTokenExpiry.needsRenewal(token, 100_000_000L - AppTokenExpiry.RENEW_BEFORE_MS - 1))
        assertTrue(AppTokenExpiry.needsRenewal(token, 100_000_000L - AppTokenExpiry.RENEW_BEFORE_MS))
        assertFalse(AppTokenExpiry.isExpired(token, 99_999_999L))
        assertTrue(AppTokenExpiry.isExpired(token, 100_000_000L))
    }

    @Test
    fun tokenWithoutReadableExpCountsAsExpired() {
        for (token in listOf(jwt("""{"sub":"u1"}"""), jwt("""{"exp":"soon"}"""), "not-a-jwt", "a.!!.c")) {
            assertNull(AppTokenExpiry.expiresAtMillis(token))
            assertTrue(AppTokenExpiry.isExpired(token, 0L))
            assertTrue(AppTokenExpiry.needsRenewal(token, 0L))
        }
    }
}
