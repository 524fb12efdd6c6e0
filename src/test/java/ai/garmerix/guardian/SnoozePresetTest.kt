package ai.garmerix.guardian

import ai.garmerix.guardian.protection.ProtectionState
import androidx.compose.runtime.mutableStateOf
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SnoozePresetTest {
    @Test
    fun presetSnoozesProtectionAndResumeCancelsIt() {
        val ctx = RuntimeEnvironment.getApplication()
        val nowTick = mutableStateOf(0L)
        val showPresetDialog = mutableStateOf(true)

        SnoozePresetAction(ctx, SnoozePreset.FOUR_HOURS, nowTick, showPresetDialog).invoke()
        assertFalse(ProtectionState.isProtectionActive(ctx))
        val remaining = ProtectionState.snoozeRemainingMs(ctx)
        assertTrue(remaining in (4 * 3_600_000L - 60_000)..4 * 3_600_000L)
        assertFalse(showPresetDialog.value)
        assertTrue(nowTick.value > 0)

        SnoozeCancelAction(ctx, nowTick).invoke()
        assertTrue(ProtectionState.isProtectionActive(ctx))
    }

    @Test
    fun untilTomorrowMorningEndsAtSevenOnTheNextDay() {
        fun at(hour: Int, minute: Int) = Calendar.getInstance().apply {
            set(2026, Calendar.MARCH, 10, hour, minute, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Late evening: until 07:00 the next day.
        assertEquals(7 * 3_600_000L + 30 * 60_000L, SnoozePreset.UNTIL_TOMORROW_MORNING.durationMsFrom(at(23, 30)))
        // Early morning: still the next calendar day, not today's 07:00.
        assertEquals(25 * 3_600_000L, SnoozePreset.UNTIL_TOMORROW_MORNING.durationMsFrom(at(6, 0)))
    }
}
