package ai.garmerix.guardian

import ai.garmerix.guardian.applock.AppLockState
import ai.garmerix.guardian.applock.BiometricAuthenticator
import ai.garmerix.guardian.applock.unlockButtonLabel
import ai.garmerix.guardian.callanalysis.CallAnalysisScreen
import ai.garmerix.guardian.callscreen.CallScreeningScreen
import ai.garmerix.guardian.cameralock.CameraLockScreen
import ai.garmerix.guardian.egress.EgressMonitorScreen
import ai.garmerix.guardian.egress.EgressMonitorVpnService
import ai.garmerix.guardian.messages.MessagesScreen
import ai.garmerix.guardian.model.CheckAction
import ai.garmerix.guardian.onboarding.OnboardingScreen
import ai.garmerix.guardian.protection.ProtectionState
import ai.garmerix.guardian.sos.SosScreen
import ai.garmerix.guardian.storage.SecurePrefs
import ai.garmerix.guardian.telemetry.DisclosureScreen
import ai.garmerix.guardian.ui.theme.GarmerixColors
import ai.garmerix.guardian.ui.theme.GarmerixGuardianTheme
import ai.garmerix.guardian.upiguard.UpiGuardScreen
import ai.garmerix.guardian.verifiedcall.VerifiedCallScreen
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** The screen a `garmerix_target_screen` value opens (the values GarmerixNotifier puts on its taps). */
internal fun screenForTarget(target: String?): AppScreen? = when (target) {
    "messages" -> AppScreen.MESSAGES
    "calls" -> AppScreen.CALLS
    "camera" -> AppScreen.CAMERA_LOCK
    // The chat lives inside Verified Call.
    "chat", "verified_call" -> AppScreen.VERIFIED_CALL
    "upi_guard" -> AppScreen.UPI_GUARD
    else -> null
}

/** The app's root: theme, the start gates, the bottom bar with More, and the selected screen. */
@Composable
fun AppShell() {
    GarmerixGuardianTheme {
        val context = LocalContext.current
        // Sign-in: the first read seeds authState, which then follows sign-in and sign-out.
        SecurePrefs.isAuthenticated(context)
        val signedIn by SecurePrefs.authState.collectAsState()
        if (!signedIn) {
            LoginScreen()
            return@GarmerixGuardianTheme
        }

        var onboarded by remember { mutableStateOf(SecurePrefs.isOnboardingComplete(context)) }
        if (!onboarded) {
            OnboardingScreen(onDone = { onboarded = true })
            return@GarmerixGuardianTheme
        }

        val unlocked by AppLockState.unlocked.collectAsState()
        if (!unlocked && BiometricAuthenticator.isAvailable(context)) {
            LockGate(context)
            return@GarmerixGuardianTheme
        }

        MainShell(context)
    }
}

@Composable
private fun LockGate(context: Context) {
    var error by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().background(GarmerixColors.bgDark).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Garmerix Guardian is locked", color = GarmerixColors.textPrimary, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                val activity = context as? FragmentActivity ?: return@Button
                BiometricAuthenticator.authenticate(activity, AppRootUnlockAction, onError = { error = it })
            },
            content = unlockButtonLabel,
        )
        error?.let { Text(it, color = GarmerixColors.danger) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainShell(context: Context) {
    val screen = remember { mutableStateOf(AppScreen.HYGIENE) }
    val focusTarget = remember { mutableStateOf<AppScreen?>(null) }
    val showMoreSheet = remember { mutableStateOf(false) }
    val showPresetDialog = remember { mutableStateOf(false) }
    val nowTick = remember { mutableStateOf(System.currentTimeMillis()) }
    val confirmUninstall = remember { mutableStateOf<CheckAction?>(null) }
    // Peer whose chat a notification asked to open; read by the Verified Call screen.
    val chatPeer = remember { mutableStateOf<String?>(null) }
    var scanGeneration by remember { mutableIntStateOf(0) }

    // Coming back from a settings or uninstall screen re-runs the device scan.
    val resultLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        scanGeneration++
    }
    val vpnConsentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            SecurePrefs.setMonitorEnabled(context, true)
            context.startService(Intent(context, EgressMonitorVpnService::class.java))
        }
    }

    // Back in the foreground: re-read the snooze state.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) nowTick.value = System.currentTimeMillis()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        AppRootEffectDisposable(lifecycleOwner, observer)
    }

    val navTarget by NavRequest.requested.collectAsState()
    val focusKey by NavRequest.focusKey.collectAsState()
    LaunchedEffect(navTarget) {
        val target = screenForTarget(navTarget) ?: return@LaunchedEffect
        screen.value = target
        focusTarget.value = target
        NavRequest.consume()
    }
    val pendingPeer by PendingChatPeerRequest.requested.collectAsState()
    LaunchedEffect(pendingPeer) {
        val peer = pendingPeer ?: return@LaunchedEffect
        AppRootVerifiedCallAction(screen, focusTarget).invoke()
        chatPeer.value = peer
        PendingChatPeerRequest.consume()
    }

    val select = AppRootScreenSelectAction(screen, focusTarget)
    val onLogout = {
        SecurePrefs.clearAuthentication(context)
        AppLockState.lock()
        showMoreSheet.value = false
    }

    Scaffold(
        containerColor = GarmerixColors.bgDark,
        topBar = { SnoozeStatus(context, nowTick, showPresetDialog) },
        bottomBar = {
            NavigationBar {
                AppScreen.entries.filter { it.inBottomBar }.forEach { s ->
                    NavigationBarItem(
                        selected = screen.value == s,
                        onClick = AppBottomBarSelectAction(select, s),
                        icon = { AppBottomBarIcon(s) },
                        label = { AppBottomBarLabel(s) },
                    )
                }
                NavigationBarItem(
                    selected = !screen.value.inBottomBar,
                    onClick = AppRootMoreSheetAction(showMoreSheet),
                    icon = { Icon(Icons.Filled.MoreHoriz, "More") },
                    label = { Text("More") },
                )
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (screen.value) {
                AppScreen.HYGIENE -> HygieneScreen(confirmUninstall, resultLauncher, scanGeneration)
                AppScreen.UPI_GUARD -> UpiGuardScreen()
                AppScreen.SOS -> SosScreen()
                AppScreen.NETWORK -> EgressMonitorScreen(
                    onStartRequested = AppRootVpnConsentAction(context, vpnConsentLauncher),
                    onStopRequested = AppRootVpnStopAction(context),
                )
                AppScreen.PRIVACY -> DisclosureScreen(onBack = AppRootHygieneAction(screen))
                AppScreen.PERMISSIONS -> OnboardingScreen(onDone = AppRootHygieneAction(screen))
                AppScreen.CALLS -> CallAnalysisScreen()
                AppScreen.CAMERA_LOCK -> CameraLockScreen()
                AppScreen.VERIFIED_CALL -> VerifiedCallScreen(chatPeerRequest = chatPeer.value)
                AppScreen.MESSAGES -> MessagesScreen(focusKey.takeIf { focusTarget.value == AppScreen.MESSAGES })
                AppScreen.CALL_SCREENING -> CallScreeningScreen()
            }
        }
    }

    if (showMoreSheet.value) {
        ModalBottomSheet(onDismissRequest = { showMoreSheet.value = false }) {
            val selectAndClose: (AppScreen) -> Unit = { select(it); showMoreSheet.value = false }
            AppScreen.entries.filter { !it.inBottomBar }.forEach { s ->
                TextButton(onClick = ScreenSelectAction(selectAndClose, s), modifier = Modifier.fillMaxWidth()) {
                    Icon(iconFor(s), null)
                    Spacer(Modifier.width(12.dp))
                    Text(s.label, Modifier.weight(1f))
                }
            }
            TextButton(onClick = LogoutAction(onLogout), modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.AutoMirrored.Filled.Logout, null)
                Spacer(Modifier.width(12.dp))
                Text("Sign out", Modifier.weight(1f), color = GarmerixColors.danger)
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (showPresetDialog.value) {
        AlertDialog(
            onDismissRequest = HidePresetDialogAction(showPresetDialog),
            title = { Text("Snooze protection") },
            text = {
                Column {
                    SnoozePreset.entries.forEach { preset ->
                        TextButton(onClick = SnoozePresetAction(context, preset, nowTick, showPresetDialog)) {
                            with(PresetButtonContent(preset)) { Content() }
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = HidePresetDialogAction(showPresetDialog)) { Text("Cancel") } },
        )
    }

}

/** Protection status, re-read whenever [nowTick] changes: Snooze opens the presets, Resume ends a snooze. */
@Composable
private fun SnoozeStatus(context: Context, nowTick: MutableState<Long>, showPresetDialog: MutableState<Boolean>) {
    val active = remember(nowTick.value) { ProtectionState.isProtectionActive(context) }
    val remainingMin = remember(nowTick.value) { ProtectionState.snoozeRemainingMs(context) / 60_000L }
    Row(
        Modifier.fillMaxWidth().background(GarmerixColors.surface).padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (active) {
            Text("Protection active", Modifier.weight(1f), color = GarmerixColors.safe)
            TextButton(onClick = OpenPresetDialogAction(showPresetDialog)) { Text("Snooze") }
        } else {
            Text(
                "Protection snoozed — ${remainingMin / 60}h ${remainingMin % 60}m left",
                Modifier.weight(1f),
                color = GarmerixColors.warning,
            )
            TextButton(onClick = SnoozeCancelAction(context, nowTick)) { Text("Resume") }
        }
    }
}
