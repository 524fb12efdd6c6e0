/*
 * Shows a chat with one peer and sends its messages through VerifiedCallService rather than
 * storing them itself. ChatScreen reads ChatRepository's state flow and derives the message list
 * and the number of pending messages from each snapshot. It renders a header, an optional
 * offline-queue banner, the message list and a compose bar. New sends and retries both go through
 * dispatchSendMessage, so they take the same intent path. The screen registers its peer with
 * ChatForegroundTracker while it is composed and clears it on disposal.
 */
package ai.garmerix.guardian.chat

import ai.garmerix.guardian.R
import ai.garmerix.guardian.ui.theme.GarmerixColors
import ai.garmerix.guardian.verifiedcall.ControlButton
import ai.garmerix.guardian.verifiedcall.VerifiedCallService
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats message timestamps as hours:minutes. */
private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

/**
 * Screen for one conversation. It reports the call button through onCall with the peer name and
 * the back arrow through onBack, and leaves navigation to the caller.
 */
@Composable
fun ChatScreen(
    peerUsername: String,
    presence: ContactsMerge.PresenceStatus,
    onBack: () -> Unit,
    onCall: (String) -> Unit,
) {
    // The same context is used to load the repository, to retry, and to start the service for
    // sends.
    val context = LocalContext.current

    // Mark this conversation as the one in the foreground while it is on screen.
    DisposableEffect(peerUsername) {
        ChatForegroundTracker.setActivePeerUsername(peerUsername)
        // Because the effect is keyed on peerUsername, switching peers disposes the old effect
        // first, which clears the tracker. The new effect then sets the new peer, so the tracker
        // names at most the peer currently on screen.
        onDispose { ChatForegroundTracker.setActivePeerUsername(null) }
    }
    // Keyed on Unit, so the load request runs once when the screen enters composition and not
    // again when the peer changes.
    LaunchedEffect(Unit) { ChatRepository.ensureLoaded(context) }

    val snapshot by ChatRepository.state.collectAsState()
    val conversations = snapshot.conversations
    // The message list is rebuilt only when the snapshot's conversations value or the peer
    // changes. A new message therefore shows up only if the repository emits a new conversations
    // value.
    val messages = remember(conversations, peerUsername) {
        ChatRepository.messagesWith(peerUsername)
    }
    // Number of messages still waiting in the offline queue.
    val queuedCount = remember(messages) { messages.count { ChatQueue.isPending(it) } }
    // The draft survives recomposition but not removal of the screen from composition, because it
    // uses remember and not rememberSaveable.
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Keyed on the count, so the list scrolls to the newest message only when messages are added
    // or removed, not when a status changes. With 5 messages it animates to index 4.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    // The message list takes weight 1, so the header stays at the top and the compose bar stays at
    // the bottom.
    Column(modifier = Modifier.fillMaxSize().background(GarmerixColors.bgDark)) {
        // ── Header ──
        ChatHeader(peerUsername, presence, onBack, onCall = { onCall(peerUsername) })

        // ── Queued-offline indicator ──
        if (queuedCount > 0) {
            // Shown only while at least one message in this conversation is pending in ChatQueue.
            OfflineQueueBanner(queuedCount)
        }

        // ── Message list ──
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Empty state shown when there are no messages yet.
            if (messages.isEmpty()) {
                // This item has no key and is the only item when the list is empty.
                item {
                    EmptyConversationHint(peerUsername)
                }
            }
            // Keys must be unique within the list, because LazyColumn rejects duplicate keys.
            // Retry drops the failed bubble and sends its text through the same service action as
            // a fresh send.
            itemsIndexed(messages, key = { _, message -> message.id }) { _, message ->
                MessageBubble(message, onRetry = {
                    if (ChatRepository.retry(context, peerUsername, message.id)) dispatchSendMessage(context, peerUsername, message.text)
                })
            }
        }

        // ── Compose bar ──
        ComposeBar(
            draft = draft,
            onDraftChange = { draft = it },
            onSend = {
                val text = draft.trim()
                if (text.isNotEmpty()) {
                    // The draft is cleared only after a non-empty trimmed text is dispatched. A
                    // draft of "  " trims to empty, so nothing is sent and the draft is kept.
                    dispatchSendMessage(context, peerUsername, text)
                    draft = ""
                }
            },
        )
    }
}

/**
 * Builds an explicit intent for VerifiedCallService with the send action, the peer name and the
 * text, then starts the service. It returns nothing, so this function gives no result or delivery
 * status.
 */
internal fun dispatchSendMessage(context: Context, peerUsername: String, text: String) {
    context.startService(
        Intent(context, VerifiedCallService::class.java)
            .setAction("ai.garmerix.guardian.verifiedcall.action.SEND_MESSAGE")
            .putExtra("ai.garmerix.guardian.verifiedcall.extra.PEER_USERNAME", peerUsername)
            .putExtra("ai.garmerix.guardian.verifiedcall.extra.MESSAGE_TEXT", text),
    )
}

@Composable
private fun ChatHeader(
    peerUsername: String,
    presence: ContactsMerge.PresenceStatus,
    onBack: () -> Unit,
    onCall: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(GarmerixColors.surface).padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = GarmerixColors.textPrimary,
            )
        }
        // Weight 1 lets the name and status column fill the space, which pushes the call and video
        // buttons to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = peerUsername,
                color = GarmerixColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            // The when expression maps each of the four presence values to a label. UNKNOWN is
            // shown as a reconnect in progress, not as offline.
            val status = when (presence) {
                ContactsMerge.PresenceStatus.ONLINE -> "online"
                ContactsMerge.PresenceStatus.OFFLINE -> "offline"
                ContactsMerge.PresenceStatus.BUSY -> "in a call"
                ContactsMerge.PresenceStatus.UNKNOWN -> "reconnecting…"
            }
            Text(text = status, color = GarmerixColors.textSecondary, fontSize = 12.sp)
        }
        // Call shortcut, disabled while the peer is already in a call.
        ControlButton(
            icon = Icons.Filled.Call,
            description = "Call",
            selected = false,
            selectedTint = GarmerixColors.brandGreen,
            enabled = presence != ContactsMerge.PresenceStatus.BUSY,
        ) { onCall() }
        Spacer(Modifier.width(8.dp))
        // Video is a placeholder — same control styling, but visibly disabled.
        ControlButton(
            iconRes = R.drawable.ic_video_camera_off,
            description = "Video — soon",
            selected = false,
            selectedTint = GarmerixColors.textMuted,
            enabled = false,
        ) { }
    }
}

@Composable
private fun OfflineQueueBanner(pendingCount: Int) {
    // The banner background is the amber colour at 15% alpha, and the spinner and text use full
    // amber.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(GarmerixColors.scoreAmber.copy(alpha = 0.15f))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(12.dp), color = GarmerixColors.scoreAmber, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        // The count picks the wording: 1 gives "1 message waiting to send", and 3 gives "3
        // messages waiting to send".
        Text(
            text = if (pendingCount == 1) "1 message waiting to send" else "$pendingCount messages waiting to send",
            color = GarmerixColors.scoreAmber,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
internal fun EmptyConversationHint(peerUsername: String) {
    // The vertical padding of 40 dp sets the hint well below the header, centred across the width.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "No messages with $peerUsername yet — say hello.",
            color = GarmerixColors.textMuted,
            fontSize = 13.sp,
        )
    }
}

@Composable
internal fun MessageBubble(message: ChatMessage, onRetry: () -> Unit) {
    // The colours and the alignment all depend on fromMe. Outgoing bubbles are brand blue at 85%
    // alpha, aligned to the end, with white text. Incoming bubbles use the elevated surface
    // colour, aligned to the start.
    val bubbleBg = if (message.fromMe) GarmerixColors.brandBlue.copy(alpha = 0.85f) else GarmerixColors.surfaceElevated
    val bubbleFg = if (message.fromMe) Color.White else GarmerixColors.textPrimary
    val align = if (message.fromMe) Alignment.End else Alignment.Start
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = align) {
        // Bubble wraps its content, capped at a maximum width.
        Box(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .background(bubbleBg, RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Column {
                // Line height of 19 sp at a font size of 14 sp adds spacing between the lines of
                // multi-line messages.
                Text(text = message.text, color = bubbleFg, fontSize = 14.sp, lineHeight = 19.sp)
            }
        }
        Spacer(Modifier.height(2.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The shared top-level formatter prints 24-hour HH:mm in the device's default locale.
            // It uses SimpleDateFormat's default time zone, which is the device's own.
            Text(text = timeFmt.format(Date(message.timestampMs)), color = GarmerixColors.textMuted, fontSize = 10.sp)
            // Only outgoing messages get a status indicator, so incoming messages show just the
            // time.
            if (message.fromMe) {
                Spacer(Modifier.width(4.dp))
                StatusIndicator(message.status, onRetry)
            }
        }
    }
}

// Delivery state indicator for outgoing messages: sending → delivered/failed.
@Composable
private fun StatusIndicator(status: MessageStatus, onRetry: () -> Unit) {
    // SENDING, DELIVERED and FAILED each draw their own indicator, and any other status draws
    // nothing.
    when (status) {
        MessageStatus.SENDING ->
            CircularProgressIndicator(modifier = Modifier.size(10.dp), color = GarmerixColors.textMuted, strokeWidth = 1.5.dp)
        MessageStatus.DELIVERED ->
            Icon(
                imageVector = Icons.Filled.DoneAll,
                contentDescription = "Delivered",
                modifier = Modifier.size(12.dp),
                tint = GarmerixColors.brandBlue,
            )
        MessageStatus.FAILED ->
            Row(
                modifier = Modifier.clickable(onClick = onRetry),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.ErrorOutline,
                    contentDescription = "Failed",
                    modifier = Modifier.size(12.dp),
                    tint = GarmerixColors.severityCritical,
                )
                Spacer(Modifier.width(3.dp))
                Text(text = "Failed — tap to retry", color = GarmerixColors.severityCritical, fontSize = 10.sp)
            }
        else -> {}
    }
}

@Composable
private fun ComposeBar(draft: String, onDraftChange: (String) -> Unit, onSend: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(GarmerixColors.surface).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field grows up to four lines and then scrolls inside itself. Every change goes back
        // to the caller through onDraftChange.
        OutlinedTextField(
            value = draft,
            onValueChange = onDraftChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text("Message") },
            maxLines = 4,
            shape = RoundedCornerShape(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        // The button is disabled and muted for blank drafts. onSend still checks the trimmed text
        // before dispatching.
        IconButton(onClick = onSend, enabled = draft.isNotBlank()) {
            Icon(
                imageVector = Icons.Filled.Send,
                contentDescription = "Send",
                tint = if (draft.isNotBlank()) GarmerixColors.brandBlue else GarmerixColors.textMuted,
            )
        }
    }
}
