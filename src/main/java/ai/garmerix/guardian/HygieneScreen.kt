package ai.garmerix.guardian

import ai.garmerix.guardian.model.CheckAction
import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.CheckStatus
import ai.garmerix.guardian.model.ScanReport
import ai.garmerix.guardian.model.ScoreBand
import ai.garmerix.guardian.ui.theme.GarmerixColors
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

// Where each check id sits on the tab; any id not named here goes under Permissions › Other.
private val OS_UPDATE_IDS = setOf("patch_age", "android_version")
private val INTEGRITY_IDS = setOf("root", "debugger", "frida", "ssl_bypass", "emulator")
private val ACCESS_CONTROL_IDS = setOf("screen_lock", "dev_options", "unknown_sources")
private val APP_HYGIENE_IDS = setOf(
    "sideloaded_apps", "play_protect", "permission_audit", "hidden_apps", "install_provenance", "loan_app_pattern",
)

private fun sectionOf(check: CheckResult): DeviceSection = when (check.id) {
    in OS_UPDATE_IDS -> DeviceSection.OS_UPDATES
    in INTEGRITY_IDS -> DeviceSection.DEVICE_INTEGRITY
    else -> DeviceSection.PERMISSIONS
}

private fun ScoreBand.color(): Color = when (this) {
    ScoreBand.GREEN -> GarmerixColors.scoreGreen
    ScoreBand.AMBER -> GarmerixColors.scoreAmber
    ScoreBand.RED -> GarmerixColors.scoreRed
}

/**
 * The Device Hygiene tab: scans off the main thread whenever [scanGeneration] changes (the shell
 * bumps it when Settings or an uninstall returns through [resultLauncher]) and shows the report in
 * its four sections. The previous report stays on screen while a re-scan runs.
 */
@Composable
fun HygieneScreen(
    confirmUninstall: MutableState<CheckAction?>,
    resultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    scanGeneration: Int,
) {
    val context = LocalContext.current
    var report by remember { mutableStateOf<ScanReport?>(null) }
    LaunchedEffect(scanGeneration) {
        // Detectors run `ps`, `mount` and a localhost connect, none of which may run on the main thread.
        report = withContext(Dispatchers.IO) { GuardianScanner.scan(context.applicationContext) }
    }

    val current = report
    if (current == null) {
        Box(Modifier.fillMaxSize().background(GarmerixColors.bgDark), contentAlignment = Alignment.Center) {
            Text("Scanning your device…", color = GarmerixColors.textSecondary, fontSize = 15.sp)
        }
    } else {
        val grouped = current.checks.groupBy { sectionOf(it).title }
        val permissionChecks = grouped[DeviceSection.PERMISSIONS.title].orEmpty()
        LazyColumn(
            Modifier.fillMaxSize().background(GarmerixColors.bgDark),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                DeviceSectionCard(
                    DeviceSection.HYGIENE_SCORE,
                    current.band.color(),
                    "${current.score}/100 · ${current.band.label}",
                    hygieneScoreContent(current),
                )
            }
            item(content = OsUpdatesItem(grouped, current, confirmUninstall, context, resultLauncher))
            item(
                content = IntegrityChecksItem(
                    grouped[DeviceSection.DEVICE_INTEGRITY.title].orEmpty(), confirmUninstall, context, resultLauncher,
                ),
            )
            item {
                with(
                    PermissionsSectionItem(
                        permissionChecks,
                        permissionChecks.filter { it.id in ACCESS_CONTROL_IDS },
                        permissionChecks.filter { it.id in APP_HYGIENE_IDS },
                        permissionChecks.filter { it.id !in ACCESS_CONTROL_IDS && it.id !in APP_HYGIENE_IDS },
                        confirmUninstall,
                        context,
                        resultLauncher,
                    ),
                ) { Content() }
            }
        }
    }

    confirmUninstall.value?.let { action ->
        AlertDialog(
            onDismissRequest = DismissUninstallConfirmAction(confirmUninstall),
            title = { Text(action.label) },
            text = { Text("Android will ask you to confirm removing ${action.targetPackage}. The scan runs again afterwards.") },
            confirmButton = {
                TextButton(onClick = UninstallConfirmAction(action, context, resultLauncher, confirmUninstall)) {
                    Text("Uninstall")
                }
            },
            dismissButton = {
                TextButton(onClick = DismissUninstallConfirmAction(confirmUninstall)) { Text("Cancel") }
            },
        )
    }
}

/** The Hygiene Score card: score, band, when it was taken and how many checks failed. */
private fun hygieneScoreContent(report: ScanReport): @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier.fillMaxWidth().background(GarmerixColors.surfaceElevated, RoundedCornerShape(12.dp)).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("${report.score}", color = report.band.color(), fontSize = 48.sp, fontWeight = FontWeight.Bold)
        Text(report.band.label, color = report.band.color(), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "${issuesSummary(report.checks.count { it.status == CheckStatus.FAIL })} · scanned " +
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(report.scannedAtMillis)),
            color = GarmerixColors.textMuted,
            fontSize = 12.sp,
        )
    }
}

/** OS & Updates body: the device support assessment, then the section's check cards. */
internal fun OsUpdatesCardContent(
    report: ScanReport,
    checks: List<CheckResult>,
    confirmUninstall: MutableState<CheckAction?>,
    context: Context,
    resultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
): @Composable ColumnScope.() -> Unit = {
    val support = report.deviceSupport
    Column(Modifier.fillMaxWidth().background(GarmerixColors.surfaceElevated, RoundedCornerShape(12.dp)).padding(16.dp)) {
        Text(support.headline, color = support.band.asSeverity().sectionDotColor(), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(support.detail, color = GarmerixColors.textSecondary, fontSize = 13.sp, lineHeight = 18.sp)
    }
    checks.forEach {
        CheckCard(
            it,
            onUninstall = remember { AppCheckUninstallHandler(confirmUninstall) },
            onLaunchSettings = AppCheckLaunchSettingsHandler(context, resultLauncher),
        )
    }
}
