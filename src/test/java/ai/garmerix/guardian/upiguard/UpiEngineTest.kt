package ai.garmerix.guardian.upiguard

import ai.garmerix.guardian.upiguard.UpiEngine.RiskLevel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpiEngineTest {
    @Test
    fun scoresPayeeVpasIntoBands() {
        assertEquals(RiskLevel.SAFE, UpiEngine.evaluate("ramesh.kumar@oksbi").riskLevel)
        // Unknown handle (15) + fraud-bait pattern (50) + moderate token (20).
        val bait = UpiEngine.evaluate("kycupdate@xyz")
        assertEquals(RiskLevel.FRAUD, bait.riskLevel)
        assertEquals(85, bait.riskScore)
        // Unknown handle (15) + high amount (25).
        assertEquals(RiskLevel.SUSPICIOUS, UpiEngine.evaluate("shop.counter@xyz", amountRupees = 20_000).riskLevel)
        // An authority name collecting on a personal PSP handle (55), unless signed with a merchant category.
        assertEquals(RiskLevel.HIGH_RISK, UpiEngine.evaluate("ramesh99@ybl", payeeName = "Income Tax Dept").riskLevel)
        assertEquals(
            RiskLevel.SAFE,
            UpiEngine.evaluate("ramesh99@ybl", payeeName = "Income Tax Dept", merchantCategory = "9311", signed = true).riskLevel,
        )
    }
}
