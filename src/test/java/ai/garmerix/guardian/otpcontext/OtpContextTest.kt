package ai.garmerix.guardian.otpcontext

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OtpContextTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun classifiesOtpMessagesByIssuer() {
        val bank = OtpMessageClassifier.classify(context, "VM-HDFCBK", "OTP 482913 for txn of Rs 2,500 on card ending 1234")!!
        assertEquals(OtpCategory.BANK_TXN, bank.category)
        assertTrue(bank.headerVerified)
        val sim = OtpMessageClassifier.classify(context, "AD-AIRTEL", "Your UPC for porting is 5512 9087. Valid for 4 days.")!!
        assertEquals(OtpCategory.TELECOM_SIM, sim.category)
        assertEquals(OtpCategory.UNKNOWN, OtpMessageClassifier.classify(context, "12345", "Your code is 774411")!!.category)
        assertEquals(OtpCategory.UNKNOWN, OtpMessageClassifier.classify(context, "12345", "Your code is 774411. Keep the SIM in your phone.")!!.category)
        assertNull(OtpMessageClassifier.classify(context, "VM-HDFCBK", "Your statement is ready"))
    }

    @Test
    fun recentSimCodeInInboxBeforeTheRequestIsR1() {
        val now = 10_000_000L
        val sim = OtpMessageClassifier.classify(context, "AD-AIRTEL", "UPC 55129087 to port your number")!!
        OtpInboxTracker.record(context, OtpInboxEvent(sim.category, now - 120_000L, OtpSource.SMS, sim.headerVerified), now)
        val result = OtpCorrelationEngine.correlate(
            TranscriptSignals(), requestHeardAtMillis = now, nowMillis = now, inboxAvailable = true,
            deliveryNotificationCorroborated = false, events = OtpInboxTracker.recent(context, now),
        )
        assertEquals("R1", result.matchedRule)
        assertEquals(OtpCorrelationVerdict.STRONG_SCAM, result.verdict)
        assertTrue(result.apexSosTrigger)
    }
}
