package ai.garmerix.guardian.cameralock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CameraLockExemptionStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun exemptsCallersWhoseLabelContainsAnEntry() {
        assertTrue(CameraLockExemptionStore.isProtectAllCallsEnabled(ctx))
        CameraLockExemptionStore.add(ctx, "  Mom ")
        CameraLockExemptionStore.add(ctx, "   ")
        assertEquals(listOf("Mom"), CameraLockExemptionStore.list(ctx))
        assertTrue(CameraLockExemptionStore.isExempt(ctx, "MOM Mobile"))
        assertFalse(CameraLockExemptionStore.isExempt(ctx, "Unknown"))
        assertFalse(CameraLockExemptionStore.isExempt(ctx, " "))
        CameraLockExemptionStore.remove(ctx, "Mom")
        assertFalse(CameraLockExemptionStore.isExempt(ctx, "Mom Mobile"))
    }
}
