package ai.garmerix.guardian.smsguard

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmsAnalyzerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun scamFromPersonalNumberIsFlaggedWithCategoriesLinkAndSenderMismatch() {
        val result = SmsAnalyzer.analyze(
            context,
            "9876543210",
            "Dear SBI customer, your account will be blocked today. Update your KYC now at sbi-kyc.xyz/update",
            1_000L,
        )
        assertTrue(result.flagged)
        assertEquals(ThreatSeverity.HIGH, result.severity)
        assertTrue(result.categoryResults.any { it.matched && it.category == ScamCategory.FAKE_KYC })
        val link = result.linkAnalyses.single()
        assertEquals("sbi-kyc.xyz", link.host)
        assertEquals(setOf(LinkRiskFlag.HIGH_RISK_TLD, LinkRiskFlag.BRAND_LOOKALIKE), link.flags)
        assertTrue(result.senderSignal.bodyClaimVsSenderMismatch)
        assertTrue(result.reasons.any { it.startsWith("Link 'sbi-kyc.xyz'") })

        SmsGuardRepository.recordFlagged(context, result)
        assertEquals(listOf("sbi-kyc.xyz"), SmsGuardRepository.flagged.value.first().linkHosts)
    }

    @Test
    fun ordinaryBankOtpIsNotFlagged() {
        val result = SmsAnalyzer.analyze(
            context,
            "VM-HDFCBK",
            "123456 is your OTP for a txn of Rs 499 at Amazon on card ending 1234. Never share your OTP with anyone.",
            1_000L,
        )
        assertFalse(result.reasons.toString(), result.flagged)
        assertEquals(SenderKind.KNOWN_GOOD_DLT_HEADER, result.senderSignal.kind)
    }

    @Test
    fun bankOtpWarningNamingTheExecutiveIsNoOtpRequest() {
        val result = SmsAnalyzer.analyze(
            context,
            "VM-HDFCBK",
            "123456 is your OTP to log in. Never share your OTP with anyone, including our executive.",
            1_000L,
        )
        assertFalse(result.categoryResults.any { it.matched && it.category == ScamCategory.OTP_REQUEST })
    }

    @Test
    fun oneSecondaryHitBackedByARiskyLinkIsHighAndExplained() {
        val result = SmsAnalyzer.analyze(context, "AD-BILLER", "Final warning: pay your pending bill at billpay-now.xyz", 1_000L)
        assertTrue(result.flagged)
        assertEquals(ThreatSeverity.HIGH, result.severity)
        assertTrue(result.reasons.toString(), result.reasons.any { it.startsWith("URGENCY THREAT") })
    }

    @Test
    fun entitiesKeepUpiHandlesOnMobileNumbersAndWordEndingsOutOfAmounts() {
        val entities = SmsEntityExtractor.extract("Big offers 20% off today. Pay to 9876543210@ybl to book")
        assertEquals(listOf("9876543210@ybl"), entities.filter { it.type == EntityType.UPI_VPA }.map { it.text })
        assertTrue(entities.none { it.type == EntityType.AMOUNT })
    }
}
