package ai.garmerix.guardian.cameralock

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BlockedCallLogTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun recordsNewestFirstDropsBurstsAndKeepsFifty() {
        val before = BlockedCallLog.entries.value.size
        BlockedCallLog.record(ctx, " ", "com.whatsapp")
        BlockedCallLog.record(ctx, null, "com.whatsapp")
        assertEquals(before + 1, BlockedCallLog.entries.value.size)
        assertEquals("Unknown caller", BlockedCallLog.entries.value.first().callerLabel)
        BlockedCallLog.record(ctx, null, "org.telegram.messenger")
        assertEquals(before + 2, BlockedCallLog.entries.value.size)

        repeat(60) { BlockedCallLog.record(ctx, "Caller $it", "com.whatsapp") }
        val entries = BlockedCallLog.entries.value
        assertEquals(50, entries.size)
        assertEquals("Caller 59", entries.first().callerLabel)
        assertEquals("Caller 10", entries.last().callerLabel)
    }
}
