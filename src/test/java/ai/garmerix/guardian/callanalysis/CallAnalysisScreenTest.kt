package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.callanalysis.asr.AsrModelRegistry
import ai.garmerix.guardian.callanalysis.asr.AsrSettings
import ai.garmerix.guardian.callanalysis.asr.ModelDownloadManager
import ai.garmerix.guardian.callanalysis.asr.ModelDownloadPlanner
import android.Manifest
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import kotlin.math.abs
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallAnalysisScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()

    /** A side-loaded model zip (fake model files: no model can load on the JVM). */
    private fun stage(zipName: String, modelDir: String) {
        ZipOutputStream(File(app.getExternalFilesDir(null), zipName).outputStream()).use { zip ->
            for (name in listOf("am/final.mdl", "conf/model.conf")) {
                zip.putNextEntry(ZipEntry("$modelDir/$name")); zip.write(ByteArray(4096)); zip.closeEntry()
            }
        }
    }

    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

    private fun await(what: String, done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        error("timed out waiting for $what")
    }

    @Before
    fun showTab() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { CallAnalysisScreen() }
    }

    @Test
    fun testModeKeepsPreparingThroughAStagedModelInstallAndSavesATestReport() {
        // English (India) with the big model selected (the default): Test Mode installs the staged big model first.
        stage("vosk-big-model.zip", "vosk-model-en-in-0.5")
        scrollTo("English (India)")
        compose.onNodeWithText("English (India)").performClick()
        assertEquals(RecognitionLanguageOption.INDIAN_ENGLISH, CallAnalysisRepository.languageOption.value)
        scrollTo("Start test")
        compose.onNodeWithText("Start test").performClick()
        await("the test session to end") { !TestModeSession.state.value.isRunning }

        // "Installing offline speech model… N%" did not end it: the model then failing to load on the JVM did.
        assertNotNull(BigModelProvisioner.installedModelDir(app))
        val status = TestModeSession.state.value.statusMessage.orEmpty()
        assertTrue(status, status.startsWith("Could not load offline speech model"))
        compose.onNodeWithText(status).assertExists()
        val report = CallAnalysisRepository.reports.value.single()
        assertTrue(report.isTest)
        assertEquals("error", report.stopReason)
        scrollTo("CALL REPORTS (1)")
        compose.onNodeWithText("Show").performClick()
        scrollTo("Test · ")
    }

    @Test
    fun stagedModelIsInstalledFromTheTabAndThenSelectable() {
        val hi = AsrModelRegistry.HI_SMALL
        stage("vosk-hi-model.zip", "vosk-model-small-hi-0.22")
        scrollTo(hi.displayName)
        // The radio in the model's row; only installed models can be picked.
        val hiRadio = {
            val y = compose.onNodeWithText(hi.displayName).fetchSemanticsNode().boundsInRoot.center.y
            val radios = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))
            radios[radios.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index]
        }
        hiRadio().assertIsNotEnabled()
        compose.onNodeWithText("Install").performClick()
        await("the staged model to install") {
            ModelDownloadManager.states.value[hi.modelId]?.phase == ModelDownloadPlanner.ModelProvisionPhase.INSTALLED
        }
        hiRadio().assertIsEnabled().performClick()
        assertEquals(hi.modelId, AsrSettings.selectedModelId.value)
    }
}
