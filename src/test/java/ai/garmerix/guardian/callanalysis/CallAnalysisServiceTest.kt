package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.signInThroughStandIn
import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.StandInBackend

/** The watcher GarmerixApp started polls once a second: wait for the intent it sends. */
internal fun awaitServiceIntent(app: Application, action: String): Intent {
    repeat(50) {
        generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.component?.className == CallAnalysisService::class.java.name }
            ?.let { assertEquals(action, it.action); return it }
        Thread.sleep(100)
    }
    error("no $action sent to CallAnalysisService")
}

@RunWith(RobolectricTestRunner::class)
class CallAnalysisServiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)!!

    private fun signIn() {
        val backend = StandInBackend().start()
        signInThroughStandIn(app, backend, "caller@example.com")
        backend.shutdown()
    }

    private fun overlayTexts(): List<String> {
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        return Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.flatMap(::texts)
    }

    @Test
    fun speakerCallIsAnalysedAndItsReportIsListedAndDeletedInTheTab() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)

        // A VoIP call goes on speaker: the watcher starts the service.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.isSpeakerphoneOn = true
        val service = Robolectric.buildService(CallAnalysisService::class.java, awaitServiceIntent(app, CallAnalysisService.ACTION_START))
            .create().startCommand(0, 1)
        assertTrue(overlayTexts().toString(), overlayTexts().any { it.startsWith("Safe") })

        // The on-device recogniser hears an impersonation and an OTP request.
        val recognizer = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        for (said in listOf("I am calling from the bank customer care", "please share the OTP for verification", "share the OTP now")) {
            recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(said)) })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertTrue(overlayTexts().toString(), overlayTexts().any { it.startsWith("Likely scam") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val titles = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString("android.title").orEmpty() }
        assertTrue(titles.toString(), titles.any { it.startsWith("Possible scam call") })

        // The call leaves speaker: STOP, and the report is saved.
        audio.isSpeakerphoneOn = false
        service.withIntent(awaitServiceIntent(app, CallAnalysisService.ACTION_STOP)).startCommand(0, 2)
        val report = CallAnalysisRepository.reports.value.single()
        assertTrue(report.escalatedDuringCall)
        assertTrue(report.transcript, "share the OTP" in report.transcript)
        assertEquals(emptyList<String>(), overlayTexts())

        // The tab lists it; it is deleted from there.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { CallAnalysisScreen() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("CALL REPORTS (1)"))
        compose.onNodeWithText("Show").performClick()
        val chip = "${report.finalRiskScore} · ${report.finalRiskBand}"
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(chip))
        compose.onNodeWithText(chip).performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Delete report"))
        compose.onNodeWithText("Delete report").performClick()
        compose.onNodeWithText("Delete").performClick()
        assertEquals(emptyList<StoredCallReport>(), CallAnalysisRepository.reports.value)
        compose.onNodeWithText("CALL REPORTS (0)").assertExists()
    }
}
