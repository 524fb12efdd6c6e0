package ai.garmerix.guardian

import ai.garmerix.guardian.model.ActionKind
import ai.garmerix.guardian.model.ActionTier
import ai.garmerix.guardian.model.CheckAction
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HygieneScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun failingChecksExpandToTheirActions() {
        installLoanApp(RuntimeEnvironment.getApplication())
        val confirmUninstall = mutableStateOf<CheckAction?>(null)
        val generation = mutableStateOf(0)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // As the shell does: coming back from Settings or the uninstaller bumps the generation.
            val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { generation.value++ }
            HygieneScreen(confirmUninstall, launcher, generation.value)
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Hygiene Score")).fetchSemanticsNodes().isNotEmpty() }
        val list = compose.onNode(hasScrollAction())

        list.performScrollToNode(hasText("Permissions"))
        compose.onNodeWithText("Permissions").performClick()
        // No screen lock on Robolectric: the check fails and opens Security settings.
        list.performScrollToNode(hasText("Screen Lock"))
        compose.onNodeWithText("Screen Lock").performClick()
        list.performScrollToNode(hasText("Open settings"))
        compose.onNodeWithText("Open settings").performClick()
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)

        list.performScrollToNode(hasText("Apps Installed Outside the Play Store"))
        compose.onNodeWithText("Apps Installed Outside the Play Store").performClick()
        list.performScrollToNode(hasText("How to fix"))
        compose.onNodeWithText("How to fix").performClick()
        list.performScrollToNode(hasText("1. Review the apps named above", substring = true))

        // A Fix-now uninstall goes through the confirm dialog to the system uninstaller.
        confirmUninstall.value = CheckAction(ActionTier.FIX_NOW, "Uninstall Quick Loan", ActionKind.UNINSTALL_APP, "com.quick.loan")
        compose.onNodeWithText("Uninstall").performClick()
        val uninstall = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_DELETE to "package:com.quick.loan", uninstall.action to uninstall.dataString)
        assertEquals(null, confirmUninstall.value)

        // Back from the uninstaller with the app gone: the tab scans again and the check passes.
        shadowOf(activity.packageManager).deletePackage("com.quick.loan")
        shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null)
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText("Apps Installed Outside the Play Store") and hasText("Passed"))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }
}
