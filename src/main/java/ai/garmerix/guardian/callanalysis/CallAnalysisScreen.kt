package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.callanalysis.asr.AsrModelRegistry
import ai.garmerix.guardian.callanalysis.asr.AsrPerfSnapshot
import ai.garmerix.guardian.callanalysis.asr.AsrSettings
import ai.garmerix.guardian.callanalysis.asr.ModelDownloadManager
import ai.garmerix.guardian.callanalysis.asr.ModelDownloadPlanner
import ai.garmerix.guardian.ui.theme.GarmerixColors
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** The Call Protection tab ([ai.garmerix.guardian.AppScreen.CALLS]). */
@Composable
fun CallAnalysisScreen() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    remember { CallAnalysisRepository.ensureLoaded(context); AsrSettings.ensureLoaded(context); ModelDownloadManager.refresh(context) }

    val recordAudioGranted = remember { mutableStateOf(hasPermission(context, Manifest.permission.RECORD_AUDIO)) }
    // Re-read on resume, so a grant made in system settings shows when the user comes back.
    val liveStatus = remember { mutableStateOf(CallAnalysisRepository.computeLiveStatus(context)) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        CallStateWatcher.start(context)
        recordAudioGranted.value = hasPermission(context, Manifest.permission.RECORD_AUDIO)
        liveStatus.value = CallAnalysisRepository.computeLiveStatus(context)
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                CallStateWatcher.start(context)
                recordAudioGranted.value = hasPermission(context, Manifest.permission.RECORD_AUDIO)
                liveStatus.value = CallAnalysisRepository.computeLiveStatus(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        CallAnalysisScreenDisposable(lifecycleOwner, observer)
    }
    val callActive by CallStateWatcher.callActive.collectAsState()
    val speakerOn by CallStateWatcher.speakerOn.collectAsState()
    LaunchedEffect(callActive, speakerOn) { liveStatus.value = CallAnalysisRepository.computeLiveStatus(context) }

    val runtimeIssue = CallAnalysisRepository.runtimeIssue.collectAsState()
    val activeRecognizerMode = CallAnalysisRepository.activeRecognizerMode.collectAsState()
    val autoSpeakerEnabled = CallAnalysisRepository.autoSpeakerEnabled.collectAsState()
    val languageOption = CallAnalysisRepository.languageOption.collectAsState()
    val micProbeDiagnosticEnabled = CallAnalysisRepository.micProbeDiagnosticEnabled.collectAsState()
    val analyzedCallsCount = CallAnalysisRepository.analyzedCallsCount.collectAsState()
    val selectedAsrModelId = AsrSettings.selectedModelId.collectAsState()
    val lastAsrPerf = AsrSettings.lastPerf.collectAsState()
    val reports by CallAnalysisRepository.reports.collectAsState()
    val historyExpanded = remember(calculation = HistoryExpandedInitializer)
    val confirmClearAll = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(GarmerixColors.bgDark),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { LiveStatusItem(liveStatus.value, runtimeIssue, activeRecognizerMode, permissionLauncher, context) }
        item { AutoSpeakerItem(autoSpeakerEnabled, context) }
        item { LanguageOptionItem(languageOption, context) }
        item { AsrModelItem(context, selectedAsrModelId, lastAsrPerf) }
        if (!CallOverlay.canShow(context)) item { OverlayPermissionItem(context) }
        item { TestModeItem(context, recordAudioGranted, permissionLauncher) }
        item { MicProbeDiagnosticItem(micProbeDiagnosticEnabled, context) }
        item { AnalyzedCallsCountItem(analyzedCallsCount) }
        item {
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = ToggleHistoryExpandedAction(historyExpanded)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "CALL REPORTS (${reports.size})",
                    color = GarmerixColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp, modifier = Modifier.weight(1f),
                )
                if (historyExpanded.value && reports.isNotEmpty()) {
                    TextButton(onClick = { confirmClearAll.value = true }) {
                        Text("Clear all", color = GarmerixColors.severityCritical, fontSize = 12.sp)
                    }
                }
                Text(if (historyExpanded.value) "Hide" else "Show", color = GarmerixColors.brandBlue, fontSize = 12.sp)
            }
        }
        if (historyExpanded.value) {
            items(reports.size, key = { reports[it].id }) { index -> StoredCallItem(reports, context, index) }
        }
    }

    if (confirmClearAll.value) {
        AlertDialog(
            onDismissRequest = DismissClearAllAction(confirmClearAll),
            title = { Text("Delete all call reports?") },
            text = { Text("Every stored report and its recording is removed from this device.") },
            confirmButton = { TextButton(onClick = ClearAllAction(context, confirmClearAll)) { Text("Delete all") } },
            dismissButton = { TextButton(onClick = DismissClearAllAction(confirmClearAll)) { Text("Cancel") } },
        )
    }
}

private fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

// ── Actions ─────────────────────────────────────────────────────────────────────────────────────

internal class PermissionRequestAction(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>
) : () -> Unit {
    override fun invoke() = permissionLauncher.launch(CALL_PERMISSIONS)
}

/** Opens the system's voice-input settings, where an on-device recogniser is chosen. */
internal class OpenSettingsAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        runCatching { context.startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}

/** Opens this app's details page, where a permanently denied permission is granted. */
internal class OpenAppDetailsAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** Deletes [report] and its recording. */
internal class OpenCallReportAction(private val context: Context, private val report: StoredCallReport) : () -> Unit {
    override fun invoke() = CallAnalysisRepository.delete(context, report.id)
}

// ── Cards ───────────────────────────────────────────────────────────────────────────────────────

@Composable
private fun SettingCard(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(GarmerixColors.surface, RoundedCornerShape(14.dp))
            .padding(16.dp),
    ) {
        Text(title, color = GarmerixColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        content()
    }
}

internal fun statusPresentationFor(status: LiveStatus): StatusPresentation = when (status) {
    LiveStatus.LISTENING -> StatusPresentation(GarmerixColors.safe, "Listening for scam patterns",
        "This speakerphone call is being checked live, on this phone.", false, false)
    LiveStatus.OFF_PROTECTION_PAUSED -> StatusPresentation(GarmerixColors.textMuted, "Protection is paused",
        "Resume protection to have calls checked.", false, false)
    LiveStatus.OFF_NO_ACTIVE_CALL -> StatusPresentation(GarmerixColors.info, "Ready",
        "Live protection starts by itself when a call is on speaker.", false, false)
    LiveStatus.OFF_NOT_ON_SPEAKER -> StatusPresentation(GarmerixColors.warning, "Call is not on speaker",
        "Garmerix.AI can only hear a call through the microphone while it is on speaker.", false, true)
    LiveStatus.OFF_RECORD_AUDIO_DENIED -> StatusPresentation(GarmerixColors.danger, "Microphone access needed",
        "Live protection listens to speakerphone calls through the microphone.", true, false)
    LiveStatus.OFF_PHONE_STATE_DENIED -> StatusPresentation(GarmerixColors.danger, "Call-state access needed",
        "Live protection needs to know when a call starts and ends.", true, false)
    LiveStatus.OFF_ASR_UNAVAILABLE -> StatusPresentation(GarmerixColors.warning, "No on-device speech recognition",
        "Calls are recorded only. Install or enable an on-device speech recogniser to have them checked live.", false, false)
}

@Composable
fun LiveStatusCard(
    status: LiveStatus,
    runtimeIssue: String?,
    activeRecognizerMode: ActiveRecognizerMode?,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAppDetails: () -> Unit,
) {
    val context = LocalContext.current
    val p = statusPresentationFor(status)
    SettingCard("Live call protection") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).background(p.dotColor, CircleShape))
            Spacer(Modifier.width(8.dp))
            Text(p.title, color = GarmerixColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        Text(p.body, color = GarmerixColors.textSecondary, fontSize = 12.sp, lineHeight = 16.sp)
        if (activeRecognizerMode != null) {
            Text("Recogniser: ${activeRecognizerMode.name.lowercase(Locale.ROOT).replace('_', ' ')}",
                color = GarmerixColors.textMuted, fontSize = 11.sp)
        }
        if (runtimeIssue != null) {
            Text(runtimeIssue, color = GarmerixColors.severityMedium, fontSize = 12.sp)
        }
        if (p.showPermissionButton) {
            Spacer(Modifier.height(8.dp))
            Button(onClick = onRequestPermission) { GrantAccessLabel() }
            TextButton(onClick = onOpenAppDetails) { Text("Open app settings", fontSize = 12.sp) }
        }
        if (p.showSpeakerButton) {
            Spacer(Modifier.height(8.dp))
            Button(onClick = {
                @Suppress("DEPRECATION")
                context.getSystemService(AudioManager::class.java)?.isSpeakerphoneOn = true
            }) { SpeakerLiveLabel() }
        }
        if (status == LiveStatus.OFF_ASR_UNAVAILABLE) {
            TextButton(onClick = onOpenSettings) { Text("Open speech settings", fontSize = 12.sp) }
        }
    }
}

@Composable
fun AutoSpeakerSettingCard(enabled: Boolean, onToggle: (Boolean) -> Unit) {
    SettingCard("Speaker on automatically during calls") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { SpeakerNoteText() }
            Switch(checked = enabled, onCheckedChange = onToggle)
        }
    }
}

@Composable
fun LanguageSettingCard(currentOption: RecognitionLanguageOption, onSelect: (RecognitionLanguageOption) -> Unit) {
    SettingCard("Call language") {
        for (option in RecognitionLanguageOption.entries) {
            Row(Modifier.fillMaxWidth().clickable { onSelect(option) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = option == currentOption, onClick = { onSelect(option) })
                Text(option.label, color = GarmerixColors.textPrimary, fontSize = 13.sp)
            }
        }
    }
}

@Composable
fun AsrModelSettingCard(context: Context, selectedModelId: String, lastPerf: AsrPerfSnapshot?, onSelect: (String) -> Unit) {
    val states by ModelDownloadManager.states.collectAsState()
    SettingCard("Offline speech model") {
        for (spec in AsrModelRegistry.ALL) {
            val state = states[spec.modelId] ?: ModelDownloadManager.stateFor(context, spec.modelId)
            val installed = state.phase == ModelDownloadPlanner.ModelProvisionPhase.INSTALLED
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = spec.modelId == selectedModelId, enabled = installed, onClick = AsrModelSelectAction(onSelect, spec))
                Column(Modifier.weight(1f)) {
                    Text(spec.displayName, color = GarmerixColors.textPrimary, fontSize = 13.sp)
                    val note = when {
                        installed -> "Installed"
                        state.isBusy -> "${state.phase.name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase() }}… ${state.percent}%"
                        state.phase == ModelDownloadPlanner.ModelProvisionPhase.FAILED -> "Failed: ${state.detail ?: "unknown error"}"
                        AsrModelRegistry.provisionOrder(context, spec.modelId).isEmpty() -> "Not installed (no download source configured)"
                        else -> "Not installed"
                    }
                    Text(note, color = GarmerixColors.textSecondary, fontSize = 11.sp)
                    if (state.isBusy) LinearProgressIndicator(progress = { state.percent / 100f }, modifier = Modifier.fillMaxWidth())
                }
                when {
                    state.isBusy -> TextButton(onClick = AsrModelCancelAction(spec)) { CallAnalysisCancelLabel() }
                    !installed && AsrModelRegistry.provisionOrder(context, spec.modelId).isNotEmpty() ->
                        TextButton(onClick = AsrModelDownloadAction(context, spec)) { Text("Install", fontSize = 12.sp) }
                }
            }
        }
        if (lastPerf != null && lastPerf.modelId == selectedModelId) {
            Text(
                "Last run: ${"%.2f".format(Locale.ROOT, lastPerf.rtf)}× real time, ${lastPerf.droppedBuffers} dropped buffers",
                color = GarmerixColors.textMuted, fontSize = 11.sp,
            )
        }
    }
}

@Composable
fun MicProbeDiagnosticSettingCard(enabled: Boolean, onChange: (Boolean) -> Unit) {
    SettingCard("Microphone diagnostic (next call)") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { MicDiagnosticNoteText() }
            Switch(checked = enabled, onCheckedChange = onChange)
        }
    }
}

@Composable
fun OverlayPermissionCard(onGrantAction: () -> Unit) {
    SettingCard("On-call warning overlay") {
        Text("Allow Garmerix.AI to show the live risk warning on top of the call screen.",
            color = GarmerixColors.textSecondary, fontSize = 12.sp, lineHeight = 16.sp)
        Spacer(Modifier.height(8.dp))
        Button(onClick = onGrantAction) { EnableOverlayLabel() }
    }
}

@Composable
fun TestModeCard(testModeState: TestModeSession.Snapshot, recordAudioGranted: Boolean, context: Context, onPermissionsAction: () -> Unit) {
    SettingCard("Test Mode") {
        Text("Speak a call script aloud to see what live protection would flag. No call is needed.",
            color = GarmerixColors.textSecondary, fontSize = 12.sp, lineHeight = 16.sp)
        Spacer(Modifier.height(8.dp))
        when {
            !recordAudioGranted -> {
                PermissionNeededLabel()
                Button(onClick = onPermissionsAction) { GrantAccessLabel() }
            }
            testModeState.isRunning -> {
                Text(
                    if (testModeState.isPreparing) "Preparing speech recognition…"
                    else "Listening — ${formatElapsed(testModeState.secondsLeft * 1000L, 0L)} left",
                    color = GarmerixColors.textPrimary, fontSize = 13.sp,
                )
                OutlinedButton(onClick = { TestModeSession.stop() }) { StopTestLabel() }
            }
            else -> Button(onClick = { TestModeSession.start(context) }) { Text("Start test") }
        }
        testModeState.statusMessage?.let { Text(it, color = GarmerixColors.severityMedium, fontSize = 12.sp) }
        if (testModeState.startedAtMillis > 0L) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Risk", color = GarmerixColors.textMuted, fontSize = 11.sp)
                Spacer(Modifier.width(8.dp))
                ScoreBandChip(testModeState.riskScore, testModeState.riskBand.name)
            }
            val techniques = testModeState.detectedTechniques.map { it.technique }.distinct()
            if (techniques.isNotEmpty()) {
                Text(techniques.joinToString(" + ") { SocialEngineeringTechniques.definitionFor(it).displayName },
                    color = GarmerixColors.textPrimary, fontSize = 12.sp)
            }
            testModeState.suspectedScript?.let { Text("Matches: ${it.displayName}", color = GarmerixColors.textPrimary, fontSize = 12.sp) }
            for (line in testModeState.transcriptLines.takeLast(5)) {
                Text(line, color = GarmerixColors.textSecondary, fontSize = 12.sp)
            }
            if (!testModeState.isRunning) {
                TextButton(onClick = { TestModeSession.clearIdleResult() }) { Text("Clear result", fontSize = 12.sp) }
            }
        }
    }
}

@Composable
fun CallReportCard(report: StoredCallReport, onDelete: () -> Unit) {
    val expanded = remember(report.id) { mutableStateOf(false) }
    val confirmDelete = remember(report.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(GarmerixColors.surface, RoundedCornerShape(14.dp))) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = ToggleExpandedAction(expanded)).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    (if (report.isTest) "Test · " else "") +
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(report.startedAtMillis)),
                    color = GarmerixColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    formatDuration(report.endedAtMillis - report.startedAtMillis) +
                        (report.suspectedScriptDisplayName?.let { " · $it" } ?: ""),
                    color = GarmerixColors.textSecondary, fontSize = 12.sp,
                )
            }
            if (report.liveAnalysisRan) ScoreBandChip(report.finalRiskScore, report.finalRiskBand)
        }
        AnimatedVisibility(visible = expanded.value) { CallReportAnimatedContent(report, confirmDelete) }
    }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = CancelDeleteAction(confirmDelete),
            title = { Text("Delete this report?") },
            text = { Text("The report and its recording are removed from this device.") },
            confirmButton = { TextButton(onClick = ConfirmDeleteAction(onDelete, confirmDelete)) { Text("Delete") } },
            dismissButton = { OutlinedButton(onClick = CancelDeleteAction(confirmDelete)) { OutlinedCancelLabel() } },
        )
    }
}

@Composable
fun ScoreBandChip(score: Int, band: String) {
    val color: Color = when (band) {
        "HIGH" -> GarmerixColors.scoreRed
        "MEDIUM" -> GarmerixColors.scoreAmber
        else -> GarmerixColors.scoreGreen
    }
    Text(
        "$score · $band",
        color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.background(color.copy(alpha = 0.15f), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** Plays the call recording at [path] on this device; a second tap stops it. */
@Composable
fun RecordingPlayButton(path: String) {
    val player = remember(path) { mutableStateOf<MediaPlayer?>(null) }
    DisposableEffect(path) { onDispose { player.value?.release(); player.value = null } }
    OutlinedButton(onClick = {
        val current = player.value
        if (current != null) {
            current.release(); player.value = null
        } else {
            val created = MediaPlayer()
            player.value = runCatching {
                created.apply {
                    setDataSource(path)
                    setOnCompletionListener { it.release(); player.value = null }
                    prepare(); start()
                }
            }.onFailure { created.release() }.getOrNull()
        }
    }) { Text(if (player.value != null) "Stop playback" else "Play recording", fontSize = 13.sp) }
}

@Composable
fun RowScope.ConfirmDeleteLabel() {
    Text("Delete report", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/** "m:ss" from [startMillis] to [atMillis] (never negative). */
fun formatElapsed(atMillis: Long, startMillis: Long): String {
    val totalSeconds = ((atMillis - startMillis).coerceAtLeast(0L)) / 1000L
    return "%d:%02d".format(Locale.ROOT, totalSeconds / 60, totalSeconds % 60)
}

/** A duration as "m:ss", or "Unknown length" when not known. */
fun formatDuration(millis: Long?): String = if (millis == null) "Unknown length" else formatElapsed(millis, 0L)
