package ai.garmerix.guardian.callanalysis.asr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ModelDownloadManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val hi = AsrModelRegistry.HI_SMALL.modelId

    private fun awaitSettled(): ModelDownloadPlanner.ModelProvisionState {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            val s = ModelDownloadManager.states.value[hi]
            if (s != null && !s.isBusy) return s
            Thread.sleep(20)
        }
        error("provisioning did not settle")
    }

    private fun stage(vararg entries: String) {
        ZipOutputStream(File(app.getExternalFilesDir(null), "vosk-hi-model.zip").outputStream()).use { zip ->
            for (name in entries) {
                zip.putNextEntry(ZipEntry(name)); zip.write("x".toByteArray()); zip.closeEntry()
            }
        }
    }

    @Test
    fun stagedZipIsInstalledWithoutNetworkAndABrokenOneFails() {
        assertFalse(AsrModelRegistry.isReady(app, hi))
        // A zip without the model's files is refused and nothing is installed.
        stage("vosk-model-small-hi-0.22/README")
        ModelDownloadManager.start(app, hi)
        assertEquals(ModelDownloadPlanner.ModelProvisionPhase.FAILED, awaitSettled().phase)
        assertFalse(AsrModelRegistry.isReady(app, hi))

        // No download URL is configured, so the staged zip is the only source.
        stage("vosk-model-small-hi-0.22/am/final.mdl", "vosk-model-small-hi-0.22/conf/model.conf")
        assertEquals(listOf(ModelDownloadPlanner.ModelSourceKind.STAGED_ZIP), AsrModelRegistry.provisionOrder(app, hi))
        ModelDownloadManager.start(app, hi)
        assertEquals(ModelDownloadPlanner.ModelProvisionPhase.INSTALLED, awaitSettled().phase)
        assertTrue(AsrModelRegistry.isReady(app, hi))
    }
}
