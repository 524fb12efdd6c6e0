package ai.garmerix.guardian

import ai.garmerix.guardian.applock.AppLockState
import ai.garmerix.guardian.storage.SecurePrefs
import ai.garmerix.guardian.verifiedcall.GarmerixCallConfig
import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StandInBackend

/**
 * The README's start command (not one of the tests `mvn test` runs; surefire picks it only by name):
 *
 *     mvn -B test -Dtest=StartApp -Dgarmerix.screen=upi_guard
 *
 * Starts the stand-in backend, then the app as a launcher tap does (the manifest's Application, then the activity the launcher
 * intent resolves to), with `garmerix_target_screen` set to the argument when one is given, and
 * writes what the screen shows to target/start-<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val screen = System.getProperty("garmerix.screen").orEmpty()
        // The stand-ins of the app's servers (stubs/backend), on this machine; the app's own
        // settings point sign-in and signaling at them.
        val backend = StandInBackend().start()
        GarmerixCallConfig.setDevOverrideUrl(app, backend.signalingUrl)
        // Signs in through the stand-in as a person would: the code is read from its mailbox.
        signInThroughStandIn(app, backend, "user@example.com")
        // A phone that has been through the first-run setup, with the app lock already passed (the
        // biometric prompt can't be answered here).
        SecurePrefs.setOnboardingComplete(app, true)
        AppLockState.markUnlocked()
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "no launcher activity in the manifest" }
        if (screen.isNotBlank()) launch.putExtra("garmerix_target_screen", screen)
        val activity = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)

        val started = Robolectric.buildActivity(activity, launch).setup().get()
        // Spinners never let the clock idle: advance it by a bounded amount instead.
        compose.mainClock.autoAdvance = false
        // Background work (the device scan) runs in real time: give it a few seconds.
        repeat(50) {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }

        val view = started.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(started.window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val png = File("target/start-${screen.ifBlank { "home" }}.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("StartApp: wrote ${png.absolutePath}")
        backend.shutdown()
    }
}
