package ai.garmerix.guardian.cameralock

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

@Composable
private fun LockCard(color: Color = GarmerixColors.surface, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(color),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), content = content)
    }
}

@Composable
private fun CardTitle(title: String, ok: Boolean? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = GarmerixColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f))
        if (ok != null) {
            Text(if (ok) "ON" else "OFF", color = if (ok) GarmerixColors.statusPass else GarmerixColors.statusFail,
                fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun CardBody(text: String) {
    Spacer(Modifier.height(6.dp))
    Text(text, color = GarmerixColors.textSecondary, fontSize = 12.sp, lineHeight = 17.sp)
}

@Composable
private fun CardButton(label: String, onClick: () -> Unit) {
    Spacer(Modifier.height(10.dp))
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(GarmerixColors.brandBlue),
    ) { Text(label) }
}

@Composable
internal fun AdminStatusCard(adminActive: Boolean, onActivate: () -> Unit) = LockCard {
    CardTitle("Device admin", adminActive)
    CardBody("Lets Camera Lock disable the camera during incoming calls (legacy lock) and give it back afterwards.")
    if (!adminActive) CardButton("Activate device admin", onActivate)
}

@Composable
internal fun AccessibilityStatusCard(connected: Boolean, enabled: Boolean, onOpenSettings: () -> Unit) = LockCard {
    CardTitle("Camera toggle (accessibility)", enabled && connected)
    CardBody(
        when {
            connected -> "Connected: the camera is turned off inside the call screen when an unknown caller rings."
            enabled -> "Enabled, waiting for the service to connect."
            else -> "Turn on the Garmerix camera toggle in Accessibility settings."
        },
    )
    if (!enabled) CardButton("Open Accessibility settings", onOpenSettings)
}

@Composable
internal fun NotificationAccessCard(connected: Boolean, onOpenSettings: () -> Unit) = LockCard {
    CardTitle("Notification access", connected)
    CardBody("Needed to notice WhatsApp, Telegram and Meet calls as they ring.")
    if (!connected) CardButton("Open notification access settings", onOpenSettings)
}

@Composable
internal fun ProtectionFailedBanner(reason: String?) {
    if (reason == null) return
    LockCard(GarmerixColors.danger) {
        Text("Protection failed", color = GarmerixColors.textOnPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(reason, color = GarmerixColors.textOnPrimary, fontSize = 12.sp)
    }
}

@Composable
internal fun LiveCallStatusCard(
    activeCallLabel: String?,
    isProtected: Boolean,
    onTrustCaller: () -> Unit,
    onLockCamera: () -> Unit,
) = LockCard(GarmerixColors.surfaceElevated) {
    CardTitle("Live call")
    CardBody(
        when {
            activeCallLabel == null -> "No messenger call right now."
            isProtected -> "Camera off — call from $activeCallLabel"
            else -> "Call from $activeCallLabel — camera is on"
        },
    )
    if (activeCallLabel != null) {
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = onTrustCaller, modifier = Modifier.weight(1f)) { Text("Trust caller") }
            Button(
                onClick = onLockCamera,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(GarmerixColors.brandBlue),
            ) { Text("Lock camera") }
        }
    }
}

@Composable
internal fun ProtectAllCallsCard(protectAllCalls: Boolean, onCheckedChange: (Boolean) -> Unit) = LockCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            CardTitle("Protect all calls")
            CardBody("Block the camera on every messenger call, ignoring the exemptions below.")
        }
        Spacer(Modifier.width(10.dp))
        Switch(checked = protectAllCalls, onCheckedChange = onCheckedChange)
    }
}

@Composable
internal fun ExemptionsCard(
    exemptions: List<String>,
    newExemption: String,
    onNewExemptionChange: (String) -> Unit,
    onAdd: () -> Unit,
    onRemoveEntry: (String) -> Unit,
    protectAllCalls: Boolean,
) = LockCard {
    CardTitle("Exempt callers")
    CardBody(
        if (protectAllCalls) "Ignored while \"Protect all calls\" is on."
        else "Calls whose name contains an entry keep their camera.",
    )
    exemptions.forEach { entry ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(entry, color = GarmerixColors.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = RemoveEntryAction(onRemoveEntry, entry)) { Text("Remove") }
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = newExemption,
            onValueChange = onNewExemptionChange,
            label = { Text("Caller name") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onAdd) { Text("Add") }
    }
}

@Composable
internal fun BlockedCallLogCard(blockedCalls: List<BlockedCallEntry>) = LockCard {
    CardTitle("Blocked calls")
    if (blockedCalls.isEmpty()) CardBody("No calls blocked yet.")
    val fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    blockedCalls.forEach { e ->
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
            Text(e.callerLabel, color = GarmerixColors.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(fmt.format(Date(e.timestampMillis)), color = GarmerixColors.textMuted, fontSize = 11.sp)
        }
    }
}

@Composable
internal fun AdvancedRndCard(
    showRndFlags: Boolean,
    onToggleRndFlags: () -> Unit,
    legacyFlagEnabled: Boolean,
    onLegacyFlagChange: (Boolean) -> Unit,
    earpieceFlagEnabled: Boolean,
    onEarpieceFlagChange: (Boolean) -> Unit,
) = LockCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Advanced", color = GarmerixColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f))
        TextButton(onClick = onToggleRndFlags) { AdvancedRndCardTextLambda(showRndFlags) }
    }
    if (showRndFlags) {
        FlagRow("Legacy Device Owner camera lock", legacyFlagEnabled, onLegacyFlagChange)
        FlagRow("Route call audio to earpiece", earpieceFlagEnabled, onEarpieceFlagChange)
    }
}

@Composable
private fun FlagRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = GarmerixColors.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
