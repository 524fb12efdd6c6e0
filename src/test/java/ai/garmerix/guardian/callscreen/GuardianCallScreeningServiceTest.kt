package ai.garmerix.guardian.callscreen

import ai.garmerix.guardian.notify.GarmerixNotifier
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.telecom.CallScreeningService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallScreeningService

@RunWith(RobolectricTestRunner::class)
class GuardianCallScreeningServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun screen(number: String): CallScreeningService.CallResponse {
        val service = Robolectric.setupService(GuardianCallScreeningService::class.java)
        service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null)).build())
        return Shadow.extract<ShadowCallScreeningService>(service).lastRespondToCallInput.get().callResponse
    }

    @Test
    fun blockListedNumberIsRejectedAndLoggedMasked() {
        CallScreeningRepository.addToBlockList(ctx, "98765 12340")
        val response = screen("+919876512340")
        assertTrue(response.disallowCall)
        assertTrue(response.rejectCall)
        val logged = CallScreeningRepository.log.value.first()
        assertEquals(CallVerdict.BLOCK, logged.verdict)
        assertEquals("+91XXXXXX2340", logged.maskedNumber)
    }

    @Test
    fun wangiriNumberRingsWithAWarningAndIsLogged() {
        val response = screen("+21620123457")
        assertFalse(response.disallowCall)
        assertEquals(CallVerdict.WARN, CallScreeningRepository.log.value.first().verdict)
        // The notifier holds each alert back briefly before posting it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNotNull(shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(GarmerixNotifier.ID_CALL))
    }
}
