package ai.garmerix.guardian.upiguard

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class UpiGuardOverlayTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showsWarningCardOnlyWithOverlayPermission() {
        val alert = UpiGuardOverlay.Alert(UpiEngine.RiskLevel.FRAUD, "kycupdate@xyz", 4999, "Looks like KYC bait")
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(UpiGuardOverlay.show(ctx, alert))
        assertTrue(windows().isEmpty())

        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(UpiGuardOverlay.show(ctx, alert))
        UpiGuardOverlay.show(ctx, alert.copy(vpa = "second@xyz"))
        // A new alert replaces the card on screen.
        assertEquals(1, windows().size)
        val shown = texts(windows().single())
        assertTrue(shown.any { it.contains("second@xyz") && it.contains("₹4999") })
        assertTrue("Looks like KYC bait" in shown)
    }
}
