package ai.garmerix.guardian.callanalysis

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CallOverlayTestReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun overlayViews(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun broadcast(intent: Intent) = CallOverlayTestReceiver().onReceive(app, intent)

    @After
    fun tearDown() = CallOverlay.remove()

    @Test
    fun overlayTestShowsGivenScoreAndBandAndHides() {
        ShadowSettings.setCanDrawOverlays(true)
        broadcast(
            Intent(CallOverlayTestReceiver.ACTION_OVERLAY_TEST)
                .putExtra("score", 150).putExtra("band", "medium")
                .putExtra("techniques", "FEAR_INDUCTION").putExtra("transcript", "pay the fine now"),
        )
        val shown = texts(overlayViews().single())
        // The score is clamped to 100; an explicit band wins over the score.
        assertTrue(shown.toString(), "Suspicious · 100/100" in shown)
        assertTrue("Fear induction" in shown)
        assertTrue(shown.any { "pay the fine now" in it })

        broadcast(Intent(CallOverlayTestReceiver.ACTION_OVERLAY_TEST).putExtra("hide", true))
        assertEquals(emptyList<View>(), overlayViews())
    }

    @Test
    fun noOverlayWithoutPermission() {
        ShadowSettings.setCanDrawOverlays(false)
        broadcast(Intent(CallOverlayTestReceiver.ACTION_OVERLAY_TEST).putExtra("score", 90))
        assertEquals(emptyList<View>(), overlayViews())
    }
}
