package ai.garmerix.guardian.callscreen

import ai.garmerix.guardian.sos.SafeNumberStore
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallScreeningTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun blockListedNumberIsBlockedWhateverItsFormat() {
        CallScreeningRepository.addToBlockList(context, "+91 98765-43210")
        val verdict = CallScreeningRules.evaluate(
            "09876543210",
            CallScreeningRepository.blockList.value.toSet(),
            CallScreeningRepository.allowList.value.toSet(),
        )
        assertEquals(CallVerdict.BLOCK, verdict.verdict)
    }

    @Test
    fun wangiriCodeWarnsUnlessTheNumberIsAllowListed() {
        val wangiri = CallScreeningRules.evaluate("+216 2012 3456", emptySet(), emptySet())
        assertEquals(CallVerdict.WARN, wangiri.verdict)
        assertTrue(wangiri.reason.contains("Wangiri"))
        CallScreeningRepository.addToAllowList(context, "+21620123456")
        val allowed = CallScreeningRules.evaluate(
            "+216 2012 3456",
            CallScreeningRepository.blockList.value.toSet(),
            CallScreeningRepository.allowList.value.toSet(),
        )
        assertEquals(CallVerdict.ALLOW, allowed.verdict)
        // Trusted numbers are safe for SOS too, until they leave the list.
        assertTrue(SafeNumberStore.isSafe(context, "+216 2012 3456"))
        CallScreeningRepository.removeFromAllowList(context, "+21620123456")
        assertFalse(SafeNumberStore.isSafe(context, "+216 2012 3456"))
    }

    @Test
    fun spoofShapedNumberWarnsWithTheCountryPrefix() {
        val verdict = CallScreeningRules.evaluate("+91 99999 99999", emptySet(), emptySet())
        assertEquals(CallVerdict.WARN, verdict.verdict)
        assertTrue(verdict.reason.contains("single digit repeated"))
    }
}
