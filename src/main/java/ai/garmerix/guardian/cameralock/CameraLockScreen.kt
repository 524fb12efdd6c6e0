package ai.garmerix.guardian.cameralock

import ai.garmerix.guardian.chatguard.NotificationBus
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** The Camera Lock tab (AppScreen.CAMERA_LOCK), built from its item pieces. */
@Composable
fun CameraLockScreen() {
    val context = LocalContext.current
    val state = CameraLockController.state.collectAsState()
    val toggleState = CameraToggleController.state.collectAsState()
    val accessibilityEnabled = remember { mutableStateOf(CameraToggleController.isAccessibilityEnabled(context)) }
    val notificationConnected = remember { mutableStateOf(NotificationBus.isConnected()) }
    val protectAllCalls = remember { mutableStateOf(CameraLockExemptionStore.isProtectAllCallsEnabled(context)) }
    val exemptions = remember { mutableStateOf(CameraLockExemptionStore.list(context)) }
    val newExemption = remember { mutableStateOf("") }
    val advancedExpanded = remember { mutableStateOf(false) }
    val legacyFlagEnabled = remember { mutableStateOf(CameraFeatureFlags.legacyDeviceOwnerCameraLock(context)) }
    val earpieceFlagEnabled = remember { mutableStateOf(CameraFeatureFlags.routeAudioToEarpiece(context)) }
    remember { BlockedCallLog.ensureLoaded(context) }
    val blockedCalls = BlockedCallLog.entries.collectAsState()

    val refresh = {
        CameraLockController.refreshAdminState(context)
        accessibilityEnabled.value = CameraToggleController.isAccessibilityEnabled(context)
        notificationConnected.value = NotificationBus.isConnected()
    }
    val adminLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { refresh() }
    val accessibilitySettingsLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { refresh() }
    val notificationSettingsLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { refresh() }

    // Settings changed outside the app are picked up when the screen resumes.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) refresh() }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // The legacy lock and the accessibility toggle each keep their own call label and camera state.
    val legacy = legacyFlagEnabled.value
    val effectiveActiveCallLabel = if (legacy) state.value.activeCallLabel else toggleState.value.activeCallLabel
    val effectiveIsProtected = if (legacy) state.value.isProtected else toggleState.value.cameraOffApplied

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (state.value.protectionFailed) item { ProtectionFailedBannerItem(state) }
        item { LiveCallItem(effectiveActiveCallLabel, effectiveIsProtected, context) }
        item { AccessibilityStatusItem(toggleState, accessibilityEnabled, accessibilitySettingsLauncher, context) }
        item { NotificationAccessItem(notificationConnected, notificationSettingsLauncher, context) }
        item { AdminStatusItem(state, context, adminLauncher) }
        item(content = ProtectAllCallsItem(protectAllCalls, context))
        item(content = ExemptionsItem(exemptions, newExemption, context, protectAllCalls))
        item(content = BlockedCallLogItem(blockedCalls))
        item(content = AdvancedItem(advancedExpanded, legacyFlagEnabled, context, earpieceFlagEnabled))
    }
}
