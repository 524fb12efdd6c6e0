package ai.garmerix.guardian

import ai.garmerix.guardian.model.ActionKind
import ai.garmerix.guardian.model.CheckStatus
import ai.garmerix.guardian.model.DeviceSupportBand
import ai.garmerix.guardian.model.ScoreBand
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PermissionInfo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** A sideloaded, icon-less app holding SMS + Contacts + Camera + Location, installed today. */
internal fun installLoanApp(context: Context) {
    val perms = arrayOf(
        "android.permission.READ_SMS", "android.permission.READ_CONTACTS",
        "android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION",
    )
    val pm = shadowOf(context.packageManager)
    perms.forEach { pm.addPermissionInfo(PermissionInfo().apply { name = it; protectionLevel = PermissionInfo.PROTECTION_DANGEROUS }) }
    pm.installPackage(PackageInfo().apply {
        packageName = "com.quick.loan"
        applicationInfo = ApplicationInfo().apply { packageName = "com.quick.loan"; nonLocalizedLabel = "Quick Loan" }
        requestedPermissions = perms
        requestedPermissionsFlags = IntArray(perms.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
        firstInstallTime = System.currentTimeMillis()
    })
}

@RunWith(RobolectricTestRunner::class)
class GuardianScannerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun physicalLockedPhone() {
        // Robolectric's own build looks like an emulator with test keys: make it a plain phone.
        ShadowBuild.setFingerprint("google/oriole/oriole:15/AP3A/1:user/release-keys")
        ShadowBuild.setModel("Pixel 6"); ShadowBuild.setManufacturer("Google"); ShadowBuild.setBrand("google")
        ShadowBuild.setDevice("oriole"); ShadowBuild.setProduct("oriole"); ShadowBuild.setHardware("oriole")
        ShadowBuild.setBoard("oriole"); ShadowBuild.setTags("release-keys")
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    @Test
    fun sideloadedLoanAppFailsItsChecksAndTheScoreLeavesOutPatchAge() {
        ShadowBuild.setVersionSecurityPatch("2015-01-05")
        installLoanApp(context)

        val report = GuardianScanner.scan(context)

        assertEquals(18, report.checks.size)
        val failed = report.checks.filter { it.status == CheckStatus.FAIL }.associate { it.id to it.severity.name }
        assertEquals(
            mapOf(
                "patch_age" to "HIGH", "sideloaded_apps" to "LOW", "permission_audit" to "LOW",
                "hidden_apps" to "MEDIUM", "install_provenance" to "HIGH", "loan_app_pattern" to "HIGH",
            ),
            failed,
        )
        // 100 - (5 + 5 + 12 + 22 + 22); the 22 of patch_age does not count.
        assertEquals(34, report.score)
        assertEquals(ScoreBand.RED, report.band)
        assertEquals(DeviceSupportBand.LIKELY_EOL, report.deviceSupport.band)
        // Sideloaded apps gets its default "How to fix"; the loan app's row offers a settings review.
        val byId = report.checks.associateBy { it.id }
        assertEquals(ActionKind.MANUAL_GUIDANCE, byId.getValue("sideloaded_apps").actions.single().kind)
        val row = byId.getValue("loan_app_pattern").subItems.single()
        assertEquals("Quick Loan" to "com.quick.loan", row.label to row.action?.targetPackage)
    }
}
