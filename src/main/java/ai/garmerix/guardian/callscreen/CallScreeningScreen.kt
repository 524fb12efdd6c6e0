package ai.garmerix.guardian.callscreen

import ai.garmerix.guardian.onboarding.isCallScreeningRoleAvailable
import ai.garmerix.guardian.onboarding.isCallScreeningRoleHeld
import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.text.DateFormat
import java.util.Date

/** The Call Screening tab (AppScreen.CALL_SCREENING), built from its item pieces. */
@Composable
fun CallScreeningScreen() {
    val context = LocalContext.current
    remember { CallScreeningRepository.ensureLoaded(context) }
    val blockList = CallScreeningRepository.blockList.collectAsState()
    val allowList = CallScreeningRepository.allowList.collectAsState()
    val screenedLog = CallScreeningRepository.log.collectAsState()
    val newBlockNumber = remember { mutableStateOf("") }
    val newAllowNumber = remember { mutableStateOf("") }
    val roleHeld = remember { mutableStateOf(isCallScreeningRoleHeld(context)) }
    val roleAvailable = remember { mutableStateOf(isCallScreeningRoleAvailable(context)) }

    val refresh = {
        roleHeld.value = isCallScreeningRoleHeld(context)
        roleAvailable.value = isCallScreeningRoleAvailable(context)
    }
    val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { refresh() }

    // A role granted or revoked in system settings is picked up when the screen resumes.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) refresh() }
        lifecycleOwner.lifecycle.addObserver(observer)
        CallScreenLifecycleDisposable(lifecycleOwner, observer)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { RoleStatusItem(roleHeld, roleAvailable, context, roleLauncher) }
        item { BlockListItem(blockList, newBlockNumber, context) }
        item { AllowListItem(allowList, newAllowNumber, context) }
        item { ScreenedCallLogItem(screenedLog) }
    }
}

@Composable
private fun ScreeningCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(GarmerixColors.surface),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(title, color = GarmerixColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp)
            Spacer(Modifier.height(6.dp))
            content()
        }
    }
}

@Composable
internal fun RoleStatusCard(held: Boolean, available: Boolean, onClick: () -> Unit) = ScreeningCard("SCREENING ROLE") {
    Text(
        when {
            held -> "Active: incoming calls are screened before they ring."
            available -> "Off: allow this app to screen calls so block-listed numbers are rejected."
            else -> "This device does not offer the call-screening role."
        },
        color = if (held) GarmerixColors.statusPass else GarmerixColors.textSecondary,
        fontSize = 13.sp,
    )
    if (!held) {
        Spacer(Modifier.height(8.dp))
        Button(onClick = onClick) { Text("Enable call screening") }
    }
}

@Composable
internal fun NumberListCard(
    title: String,
    explanation: String,
    entries: List<String>,
    newEntry: String,
    onNewEntryChange: (String) -> Unit,
    onAdd: () -> Unit,
    onRemove: (String) -> Unit,
    emptyText: String,
) = ScreeningCard(title) {
    Text(explanation, color = GarmerixColors.textSecondary, fontSize = 12.sp, lineHeight = 17.sp)
    Spacer(Modifier.height(8.dp))
    if (entries.isEmpty()) Text(emptyText, color = GarmerixColors.textMuted, fontSize = 12.sp)
    entries.forEach { entry ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(entry, color = GarmerixColors.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = NumberListRemoveAction(onRemove, entry)) { Text("Remove") }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = newEntry,
            onValueChange = onNewEntryChange,
            label = { Text("Phone number") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onAdd) { Text("Add") }
    }
}

@Composable
internal fun ScreenedCallLogCard(entries: List<ScreenedCallEntry>) = ScreeningCard("SCREENED CALLS") {
    if (entries.isEmpty()) Text("No calls screened yet.", color = GarmerixColors.textMuted, fontSize = 12.sp)
    val fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    entries.forEach { e ->
        val color = when (e.verdict) {
            CallVerdict.BLOCK -> GarmerixColors.danger
            CallVerdict.WARN -> GarmerixColors.warning
            CallVerdict.ALLOW -> GarmerixColors.safe
        }
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Row {
                Text(e.maskedNumber, color = GarmerixColors.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text(e.verdict.name, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Text(e.reason, color = GarmerixColors.textSecondary, fontSize = 11.sp)
            Text(fmt.format(Date(e.timestampMillis)), color = GarmerixColors.textMuted, fontSize = 11.sp)
        }
    }
}
