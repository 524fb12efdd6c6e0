/*
 * Builds the onboarding permissions screen in Jetpack Compose, plus helpers that report whether
 * any grant is still missing. Each grant is held as Compose state, seeded from the system at first
 * composition. It is read again whenever a launcher returns or the host lifecycle resumes, so
 * grants made in system settings still show up. Runtime permissions are requested together through
 * one launcher, while notification access, overlay and the call screening role each open their own
 * system screen. Rows appear only for grants still missing, and a header and footer count how many
 * are in place.
 */
package ai.garmerix.guardian.onboarding

import ai.garmerix.guardian.callanalysis.CallOverlay
import ai.garmerix.guardian.callanalysis.CallStateWatcher
import ai.garmerix.guardian.chatguard.NotificationBus
import ai.garmerix.guardian.storage.SecurePrefs
import ai.garmerix.guardian.ui.theme.GarmerixColors
import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Runtime permissions requested as one batch; each item pairs a manifest permission with the title
 * and reason shown in its row. List order is the order rows are drawn and the order permissions
 * are passed to the request.
 */
private val RUNTIME_ITEMS: List<RuntimePermissionItem> = buildList {
    add(RuntimePermissionItem(Manifest.permission.RECORD_AUDIO, "Microphone", "Listens for scam patterns during a speakerphone call."))
    add(RuntimePermissionItem(Manifest.permission.READ_PHONE_STATE, "Phone state", "Knows when a call starts and ends, so protection arms automatically."))
    add(RuntimePermissionItem(Manifest.permission.RECEIVE_SMS, "SMS (incoming)", "Scans incoming messages for scam patterns, on this device only."))
    add(RuntimePermissionItem(Manifest.permission.READ_SMS, "SMS (existing)", "Shows you already-received messages that look suspicious."))
    add(RuntimePermissionItem(Manifest.permission.READ_CONTACTS, "Contacts", "Recognises when a call is from someone already in your contacts."))
    add(RuntimePermissionItem(Manifest.permission.READ_CALL_LOG, "Call log", "Tells a first-ever caller apart from someone you've spoken with before."))
    // Posting notifications is a runtime permission only from Android 13 (TIRAMISU), so older
    // devices get six items instead of seven, which also lowers totalCount by one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(RuntimePermissionItem(Manifest.permission.POST_NOTIFICATIONS, "Notifications", "Alerts you the moment something is blocked or flagged."))
    }
}

/**
 * True only for PERMISSION_GRANTED; a denied permission and a never-requested one both read as
 * false.
 */
private fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) ==
        PackageManager.PERMISSION_GRANTED

/**
 * RoleManager and the call screening role exist from Android 10 (Q), so older devices report the
 * role as not held. A missing service or any exception from the query is also turned into false by
 * runCatching.
 */
internal fun isCallScreeningRoleHeld(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
    val roleManager = context.getSystemService(RoleManager::class.java) ?: return false
    return runCatching {
        roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }.getOrDefault(false)
}

/**
 * Same guards as isCallScreeningRoleHeld. When this returns false the role neither shows a row nor
 * counts as missing, so a device that does not offer the role is never held back by it.
 */
internal fun isCallScreeningRoleAvailable(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
    val roleManager = context.getSystemService(RoleManager::class.java) ?: return false
    return runCatching {
        roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
    }.getOrDefault(false)
}

/**
 * True if any of four groups is still missing: a runtime permission, notification access, the
 * overlay grant, or the call screening role where the device offers it. The role term uses the
 * same test as showCallScreeningRow in OnboardingScreen.
 */
fun hasPendingPermissions(context: Context): Boolean {
    val runtimeMissing = RUNTIME_ITEMS.any { !hasPermission(context, it.permission) }
    val notificationMissing = !NotificationBus.isConnected()
    val overlayMissing = !CallOverlay.canShow(context)
    val callScreeningMissing = isCallScreeningRoleAvailable(context) && !isCallScreeningRoleHeld(context)
    return runtimeMissing || notificationMissing || overlayMissing || callScreeningMissing
}

/**
 * Stores the completion flag before calling onDone, so anything that reads SecurePrefs from the
 * callback already sees onboarding as done.
 */
internal fun finishOnboarding(context: Context, onDone: () -> Unit) {
    SecurePrefs.setOnboardingComplete(context, true)
    onDone()
}

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val context = LocalContext.current

    // Map from each permission string to its grant state; assigning a whole new map, rather than
    // changing entries, is what makes Compose recompose.
    var runtimeGranted by remember {
        mutableStateOf(RUNTIME_ITEMS.associate { it.permission to hasPermission(context, it.permission) })
    }
    var notificationAccessGranted by remember { mutableStateOf(NotificationBus.isConnected()) }
    var overlayGranted by remember { mutableStateOf(CallOverlay.canShow(context)) }
    var callScreeningHeld by remember { mutableStateOf(isCallScreeningRoleHeld(context)) }
    // Availability is read once and kept for the life of the composition; refreshAll does not
    // update it, unlike the held state.
    val callScreeningAvailable = remember { isCallScreeningRoleAvailable(context) }

    // Re-reads every grant from the system, because the user can change any of them in system
    // settings outside these launchers. A Phone state grant made here arms the call watcher.
    fun refreshAll() {
        runtimeGranted = RUNTIME_ITEMS.associate { it.permission to hasPermission(context, it.permission) }
        CallStateWatcher.start(context)
        notificationAccessGranted = NotificationBus.isConnected()
        overlayGranted = CallOverlay.canShow(context)
        callScreeningHeld = isCallScreeningRoleHeld(context)
    }

    // The result map from the permission dialog is ignored; refreshAll re-reads every grant, which
    // also picks up permissions the dialog did not cover.
    val runtimeLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        refreshAll()
    }

    // The settings activity's result code is not used; only this one grant is re-checked from the
    // system when it returns.
    val notificationAccessLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        notificationAccessGranted = NotificationBus.isConnected()
    }

    // Same pattern as the notification launcher: the returned result is ignored and the overlay
    // grant is queried again.
    val overlayLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        overlayGranted = CallOverlay.canShow(context)
    }

    // Re-queries the role after the system role dialog closes, whatever result code it returned.
    val roleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        callScreeningHeld = isCallScreeningRoleHeld(context)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer, and onDispose removes
    // the old one so it stops calling refreshAll once the screen leaves composition. ON_RESUME
    // fires on returning from any settings page, including ones reached without these launchers.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshAll()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Uses != true so a permission absent from the map would also count as pending; the map is
    // built from the same list, so every key is present.
    val pendingRuntime = RUNTIME_ITEMS.filter { runtimeGranted[it.permission] != true }
    val showNotificationRow = !notificationAccessGranted
    val showOverlayRow = !overlayGranted
    val showCallScreeningRow = callScreeningAvailable && !callScreeningHeld

    // Call screening counts as done when the role is held or not offered on this device.
    val grantedCount = runtimeGranted.values.count { it } +
        (if (notificationAccessGranted) 1 else 0) + (if (overlayGranted) 1 else 0) +
        (if (callScreeningHeld || !callScreeningAvailable) 1 else 0)
    // Three slots are added for notification access, overlay and call screening. Example on
    // Android 13 or later: five runtime permissions granted, notification access on, no overlay,
    // role unavailable gives 5 + 1 + 0 + 1 = 7 of 10.
    val totalCount = RUNTIME_ITEMS.size + 3

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The header gets the same counts as the footer at the end of the list.
        item { ProgressHeader(granted = grantedCount, total = totalCount) }

        // The runtime group disappears once nothing is pending. The button requests only the
        // permissions still missing, as listed in this composition's pendingRuntime.
        if (pendingRuntime.isNotEmpty()) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Rows here are always drawn as not granted, since only pending items reach
                    // this list.
                    pendingRuntime.forEach { PermissionRow(it.title, it.reason, granted = false) }
                    Button(
                        onClick = { runtimeLauncher.launch(pendingRuntime.map { it.permission }.toTypedArray()) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Grant permissions")
                    }
                }
            }
        }

        // All three special-access rows share one lazy item, which is left out entirely when none
        // of them is needed.
        if (showNotificationRow || showOverlayRow || showCallScreeningRow) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    if (showNotificationRow) {
                        SpecialAccessRow(
                            title = "Notification access",
                            reason = "Lets protection check incoming chat notifications.",
                            granted = false,
                            buttonLabel = "Open notification access",
                            onClick = {
                                notificationAccessLauncher.launch(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                            },
                        )
                    }
                    // The package: URI opens the overlay setting for this app directly, rather
                    // than the list of all apps.
                    if (showOverlayRow) {
                        SpecialAccessRow(
                            title = "Display over other apps",
                            reason = "Shows a warning on top of the call screen.",
                            granted = false,
                            buttonLabel = "Allow overlay",
                            onClick = {
                                overlayLauncher.launch(
                                    Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:${context.packageName}"),
                                    ),
                                )
                            },
                        )
                    }
                    if (showCallScreeningRow) {
                        SpecialAccessRow(
                            title = "Call screening",
                            reason = "Checks incoming calls before they ring.",
                            granted = false,
                            buttonLabel = "Set as call screening app",
                            onClick = {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // RoleManager exists only from Q, hence the version check; if
                                    // the service or the request intent is null, nothing is
                                    // launched and the row stays as it is.
                                    context.getSystemService(RoleManager::class.java)
                                        ?.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
                                        ?.let { roleLauncher.launch(it) }
                                }
                            },
                        )
                    }
                }
            }
        }

        item { ProgressFooter(granted = grantedCount, total = totalCount) }
        item {
            // Continue is enabled whatever the counts are, so the user can move on with grants
            // still pending.
            Button(
                onClick = FinishOnboardingAction(context, onDone),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Continue")
            }
        }
    }
}

/** Shows how many of the grants are in place, above the rows still pending. */
@Composable
private fun ProgressHeader(granted: Int, total: Int) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("Permissions", color = GarmerixColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("$granted of $total granted", color = GarmerixColors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // Progress is granted divided by total, e.g. 7 / 10 gives 0.7. The total == 0 guard keeps
        // 0 / 0 from producing NaN and shows a full bar instead. This screen always passes a total
        // of nine or ten.
        LinearProgressIndicator(
            progress = { if (total == 0) 1f else granted.toFloat() / total },
            modifier = Modifier.fillMaxWidth(),
            color = GarmerixColors.statusPass,
            trackColor = GarmerixColors.surfaceElevated,
        )
    }
}

/**
 * Status row for one runtime permission: a dot, the title above its reason, and a label, with the
 * dot and label coloured by granted.
 */
@Composable
private fun PermissionRow(title: String, reason: String, granted: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // The top padding nudges the dot down to line up with the title, since the row aligns
        // children to the top. RoundedCornerShape(50) means 50 percent, which makes the 9dp box a
        // circle.
        Box(
            modifier = Modifier
                .padding(top = 3.dp)
                .size(9.dp)
                .background(
                    if (granted) GarmerixColors.statusPass else GarmerixColors.textMuted,
                    RoundedCornerShape(50),
                ),
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text all leftover width, which keeps the status label pinned to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = GarmerixColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text(reason, color = GarmerixColors.textSecondary, fontSize = 12.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.width(8.dp))
        Text(
            if (granted) "Granted" else "Not yet",
            color = if (granted) GarmerixColors.statusPass else GarmerixColors.textMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Like PermissionRow, but with an action button under the reason that appears only while granted
 * is false; enabled greys the button out without hiding it. Every call in OnboardingScreen passes
 * granted = false.
 */
@Composable
internal fun SpecialAccessRow(
    title: String,
    reason: String,
    granted: Boolean,
    buttonLabel: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .background(
                        if (granted) GarmerixColors.statusPass else GarmerixColors.textMuted,
                        RoundedCornerShape(50),
                    ),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                title,
                color = GarmerixColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Text(
                if (granted) "Granted" else "Not yet",
                color = if (granted) GarmerixColors.statusPass else GarmerixColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(reason, color = GarmerixColors.textSecondary, fontSize = 12.sp, lineHeight = 16.sp)
        // Once granted, no button is drawn, so onClick can no longer fire from this row.
        if (!granted) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = GarmerixColors.brandBlue,
                ),
            ) {
                Text(buttonLabel, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
