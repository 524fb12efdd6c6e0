/*
 * Shows whether the accessibility service and the draw-over-apps permission are granted, links
 * into system Settings to grant each one, and lists the guard's live status and recent events from
 * UpiGuardTelemetry. UpiGuardScreen owns all the state. It reads both permissions at start, again
 * when a Settings activity returns, and every two seconds in a loop, and it also pushes the
 * overlay flag into telemetry. It collects the telemetry status and re-reads the event list every
 * second. The other composables are stateless and only draw the values passed down to them.
 */
package ai.garmerix.guardian.upiguard

import ai.garmerix.guardian.ui.theme.GarmerixColors
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Settings-style screen for UPI Guard. Shows the two special permissions it
 * needs and its live status and recent events.
 */
@Composable
fun UpiGuardScreen() {
    val context = LocalContext.current
    // Both flags are read synchronously here, so the first frame already shows the right ON/OFF
    // state before any polling loop has run.
    var accessibilityEnabled by remember { mutableStateOf(isAccessibilityServiceEnabled(context)) }
    var overlayGranted by remember { mutableStateOf(UpiGuardOverlay.canShow(context)) }

    // The result code is ignored; the permission is read again directly once the Settings activity
    // returns, because the grant itself is what matters.
    val overlayLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        overlayGranted = UpiGuardOverlay.canShow(context)
    }

    // Re-check after user comes back from Settings
    val accessibilityLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        accessibilityEnabled = isAccessibilityServiceEnabled(context)
    }
    // Keyed on Unit, so one loop starts when the screen enters composition and is cancelled when
    // it leaves. Changes made outside the two launchers still show up within about two seconds.
    LaunchedEffect(Unit) {
        while (true) {
            accessibilityEnabled = isAccessibilityServiceEnabled(context)
            overlayGranted = UpiGuardOverlay.canShow(context)
            // updateStatus gets the current status and stores the returned copy, so only the
            // overlay flag changes and every other live field is kept.
            UpiGuardTelemetry.updateStatus { it.copy(overlayPermissionGranted = overlayGranted) }
            delay(2000)
        }
    }

    val status by UpiGuardTelemetry.status.collectAsState()
    val events = remember { mutableStateOf(UpiGuardTelemetry.events()) }
    val nowMillis = remember { mutableStateOf(System.currentTimeMillis()) }
    // events() is re-read every second into local state. mutableStateOf uses structural equality,
    // so an unchanged list does not trigger recomposition; the clock read beside it keeps the
    // relative times current.
    LaunchedEffect(Unit) {
        while (true) {
            events.value = UpiGuardTelemetry.events()
            nowMillis.value = System.currentTimeMillis()
            delay(1000)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { HeroSection() }

        // ── Permissions ────────────────────────────────────────────────
        item {
            PermissionRow(
                title = "Accessibility",
                reason = "Lets Garmerix see the on-screen payee/amount in supported UPI apps on this device so the monster can compare them to the bill written in the photo.",
                granted = accessibilityEnabled,
                buttonLabel = "Open Settings",
                onClick = {
                    accessibilityLauncher.launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                },
            )
        }
        item {
            PermissionRow(
                title = "Draw over other apps",
                reason = "Lets us pop a small, themed monster card on top of the UPI app the moment it opens.",
                granted = overlayGranted,
                buttonLabel = "Open Settings",
                onClick = {
                    overlayLauncher.launch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${context.packageName}")))
                },
            )
        }

        // ── Live status ─────────────────────────────────────────────────
        item { StatusCard(status) }

        // ── Recent events ───────────────────────────────────────────────
        item { EventsHeader() }
        if (events.value.isEmpty()) {
            item { EventEmptyState() }
        } else {
            // Every row gets the same nowMillis tick, so all relative times in one frame are
            // measured against one clock reading.
            items(events.value) { event ->
                EventRow(event, nowMillis.value)
            }
        }
    }
}

/**
 * Stateless card for one permission. The Settings button appears only while granted is false, so a
 * granted permission turns into a read-only row with a green dot and ON.
 */
@Composable
internal fun PermissionRow(
    title: String,
    reason: String,
    granted: Boolean,
    buttonLabel: String,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(GarmerixColors.surface),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusDot(granted)
                Spacer(Modifier.width(10.dp))
                Text(title, color = GarmerixColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The weighted spacer takes all leftover width, which pushes the ON/OFF label to
                // the right edge however long the title is.
                Spacer(Modifier.weight(1f))
                Text(
                    text = if (granted) "ON" else "OFF",
                    color = if (granted) GarmerixColors.statusPass else GarmerixColors.statusFail,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(reason, color = GarmerixColors.textSecondary, fontSize = 12.sp, lineHeight = 17.sp)
            if (!granted) {
                Spacer(Modifier.height(10.dp))
                Button(
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth().height(42.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(GarmerixColors.brandBlue),
                ) { Text(buttonLabel) }
            }
        }
    }
}

@Composable
private fun StatusDot(ok: Boolean) {
    // RoundedCornerShape(50) means 50 percent corners, so the 10 dp square is drawn as a circle.
    Box(
        Modifier.size(10.dp)
            .background(
                if (ok) GarmerixColors.statusPass else GarmerixColors.statusFail,
                RoundedCornerShape(50),
            ),
    )
}

/**
 * Renders one LiveStatus snapshot. The dot and headline follow armed, Booleans show as yes/no, and
 * null text fields show as a dash, so a status with nothing filled in yet still lays out every
 * line.
 */
@Composable
internal fun StatusCard(status: UpiGuardTelemetry.LiveStatus) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(GarmerixColors.surfaceElevated),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusDot(status.armed)
                Spacer(Modifier.width(10.dp))
                Text(
                    if (status.armed) "ARMED — reading screen" else "IDLE — not monitoring",
                    color = GarmerixColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(10.dp))
            LiveField("Service connected", if (status.serviceConnected) "yes" else "no")
            LiveField("Back camera in use", if (status.backCameraInUse) "yes" else "no")
            LiveField("Foreground app", status.foregroundPackage ?: "—")
            LiveField("Foreground is UPI app", if (status.foregroundIsUpiApp) "yes" else "no")
            LiveField("Last payee", status.lastPayee ?: "—")
            LiveField("Last verdict", status.lastVerdict ?: "—")
        }
    }
}

@Composable
private fun LiveField(label: String, value: String) {
    // Top alignment keeps the label lined up with the first line of a value that wraps, such as a
    // long package name.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        // The label takes the remaining width with weight 1f, and the value keeps its natural
        // width, so values stay right-aligned.
        Text(label, color = GarmerixColors.textMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(value, color = GarmerixColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * nowMillis defaults to the current time so the row can be used on its own. The screen passes its
 * shared tick instead, so the row updates as that tick advances.
 */
@Composable
internal fun EventRow(event: UpiGuardTelemetry.GuardEvent, nowMillis: Long = System.currentTimeMillis()) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        Text(
            UpiGuardTelemetry.relativeTime(event.tsMillis, nowMillis),
            color = GarmerixColors.textMuted, fontSize = 11.sp,
            modifier = Modifier.padding(end = 10.dp),
        )
        Column {
            Text(event.type, color = GarmerixColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // A blank detail is skipped completely, so a type-only event takes a single line.
            if (event.detail.isNotBlank()) Text(event.detail, color = GarmerixColors.textSecondary, fontSize = 11.sp)
        }
    }
}

/**
 * Reads the system's colon-separated list of enabled accessibility services and looks for this
 * app's UpiGuardAccessibilityService component in it. A null setting, which happens when the
 * system has no value stored, counts as disabled.
 */
private fun isAccessibilityServiceEnabled(context: Context): Boolean {
    // flattenToString gives "package/ClassName", the form this code expects to find in the list.
    val target = android.content.ComponentName(
        context, UpiGuardAccessibilityService::class.java,
    ).flattenToString()
    val setting = android.provider.Settings.Secure.getString(
        context.contentResolver,
        android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
    ) ?: return false
    // For example, "a.b/a.b.Svc:x.y/x.y.Other" splits into two entries and returns true only if
    // one of them equals the target, ignoring case. An empty setting splits into one empty entry,
    // which matches nothing.
    return setting.split(':').any { it.equals(target, ignoreCase = true) }
}
