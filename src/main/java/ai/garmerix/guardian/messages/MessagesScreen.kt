package ai.garmerix.guardian.messages

import ai.garmerix.guardian.chatguard.ChatGuardRepository
import ai.garmerix.guardian.chatguard.NotificationBus
import ai.garmerix.guardian.smsguard.SMS_PERMISSIONS
import ai.garmerix.guardian.smsguard.SmsGuardRepository
import ai.garmerix.guardian.ui.theme.GarmerixColors
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

private fun smsGranted(context: Context): Boolean =
    SMS_PERMISSIONS.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/**
 * The Messages tab: flagged SMS and chat messages in one list, newest first. [focusedKey]
 * ("sms:<id>" or "chat:<id>") highlights the item a notification pointed at.
 */
@Composable
fun MessagesScreen(focusedKey: String? = null) {
    val context = LocalContext.current
    remember {
        SmsGuardRepository.ensureLoaded(context)
        ChatGuardRepository.ensureLoaded(context)
    }
    val smsFlagged by SmsGuardRepository.flagged.collectAsState()
    val chatFlagged by ChatGuardRepository.flagged.collectAsState()
    val smsAnalyzed = SmsGuardRepository.analyzedCount.collectAsState()
    val chatAnalyzed = ChatGuardRepository.analyzedCount.collectAsState()
    val smsPermissionGranted = remember { mutableStateOf(smsGranted(context)) }
    val chatConnected = remember { mutableStateOf(NotificationBus.isConnected()) }
    val focused = remember(focusedKey) { mutableStateOf<Any?>(focusedKey) }
    val smsPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        smsPermissionGranted.value = smsGranted(context)
    }
    val notificationSettingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        chatConnected.value = NotificationBus.isConnected()
    }
    // Permission and listener access change in Settings, so both are re-read on every resume.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                smsPermissionGranted.value = smsGranted(context)
                chatConnected.value = NotificationBus.isConnected()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    val merged = (smsFlagged.map { FlaggedItem.Sms(it) } + chatFlagged.map { FlaggedItem.Chat(it) })
        .sortedByDescending { it.ts }

    LazyColumn(
        Modifier.fillMaxSize().background(GarmerixColors.bgDark),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = messagesHeaderItem)
        item {
            StatusHeaderItem(
                merged, smsPermissionGranted, chatConnected, smsAnalyzed, chatAnalyzed,
                smsPermissionLauncher, notificationSettingsLauncher
            )(this)
        }
        if (merged.isEmpty()) {
            item { EmptyMergedItem(smsPermissionGranted, chatConnected)(this) }
        } else {
            item(content = flaggedHeaderItem)
            items(
                merged.size,
                key = ItemKeyLookup(FlaggedItemKey, merged),
                contentType = ItemContentTypeLookup(NoContentType, merged),
            ) { index -> FlaggedItemContent(merged, context, focused)(this, index) }
        }
        item(content = bottomSpacerItem)
    }
}

@Composable
internal fun MessagesHeader() {
    Column {
        Text("Messages", color = GarmerixColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(
            "Scam SMS and chat messages Garmerix.AI flagged on this phone. Nothing is deleted or answered for you.",
            color = GarmerixColors.textSecondary,
            fontSize = 13.sp
        )
    }
}

/** SMS permission, notification-listener state, analysed counts and the flagged count. */
@Composable
internal fun StatusHeader(
    smsGranted: Boolean,
    chatConnected: Boolean,
    smsAnalyzed: Int,
    chatAnalyzed: Int,
    flaggedCount: Int,
    onRequestSms: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().background(GarmerixColors.surface, RoundedCornerShape(14.dp)).padding(16.dp)
    ) {
        StatusRow("SMS", smsGranted, "$smsAnalyzed analysed", "Allow SMS access", onRequestSms)
        StatusRow("Chat apps", chatConnected, "$chatAnalyzed analysed", "Open notification access", onOpenNotificationSettings)
        Text("$flaggedCount flagged", color = GarmerixColors.textPrimary, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun StatusRow(label: String, on: Boolean, onText: String, actionText: String, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "$label: " + if (on) "On · $onText" else "Off",
            color = if (on) GarmerixColors.statusPass else GarmerixColors.statusNA,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f)
        )
        if (!on) TextButton(onClick = onAction) { Text(actionText) }
    }
}

@Composable
internal fun EmptyMergedCard(smsGranted: Boolean, chatConnected: Boolean) {
    Column(
        Modifier.fillMaxWidth().background(GarmerixColors.surface, RoundedCornerShape(14.dp)).padding(16.dp)
    ) {
        Text("No flagged messages", color = GarmerixColors.textPrimary, fontWeight = FontWeight.Bold)
        Text(
            if (smsGranted || chatConnected) "Messages that look like scams will show up here."
            else "Turn on SMS access or notification access above so messages can be checked.",
            color = GarmerixColors.textSecondary,
            fontSize = 13.sp
        )
    }
}
