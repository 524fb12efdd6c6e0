/*
 * Draws the contacts tab in Compose, building its contact list from four sources: the live roster,
 * peers from saved chats, recent calls, and usernames fetched from the directory. All four go
 * through ContactsMerge.merge. Registration state is reduced to one registered flag, which is
 * passed down as enabled to NewCallRow and to each ContactRow, so one check gates every chat and
 * call action. A counter held in state is shared by the header refresh icon and the empty-state
 * retry button, and bumping it relaunches the directory fetch. Chats and calls are not started
 * here; the chosen username is handed to the caller's onOpenChat or onCall callback.
 */
package ai.garmerix.guardian.chat

import ai.garmerix.guardian.R
import ai.garmerix.guardian.ui.theme.GarmerixColors
import ai.garmerix.guardian.verifiedcall.RecentCallsStore
import ai.garmerix.guardian.verifiedcall.RegistrationStatusRow
import ai.garmerix.guardian.verifiedcall.UsernameStore
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The Chat tab: the same registration card the Call screen shows, a "New call" row to dial
// any username by hand, and the merged contact list (see [ContactsMerge]). Tapping a contact
// opens its chat thread; each row also has a call shortcut.
// Opening chats and calling stay disabled until [registrationState] is REGISTERED.
@Composable
fun ContactsScreen(
    registrationState: VerifiedCallRepository.RegistrationState,
    registrationError: String?,
    roster: List<VerifiedCallRepository.PresenceUser>,
    selfUsername: String?,
    onCall: (String) -> Unit,
    onOpenChat: (String) -> Unit,
) {
    // One context is read here and shared by the chat load, the directory fetch and the
    // recent-calls lookup in the merge.
    val context = androidx.compose.ui.platform.LocalContext.current
    // Make sure the saved conversations are loaded, since they feed the contact merge below.
    androidx.compose.runtime.LaunchedEffect(Unit) { ChatRepository.ensureLoaded(context) }
    // Collecting this as state means any change to the conversations recomposes the screen and,
    // through the remember keys below, rebuilds the contact list.
    val chatState by ChatRepository.state.collectAsState()
    // Bumping this re-runs the fetch below -- both the retry button and the header refresh
    // icon drive it.
    val refreshTick = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(0) }
    // Call usernames from the directory, fetched best-effort (see DirectoryApi). When the
    // directory is unavailable the previous set is kept.
    val directoryUsernames = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(emptySet<String>()) }
    // Keyed on the tick value, so each increment (for example 0 to 1) cancels a fetch still
    // running and starts a new one; a new context also restarts it.
    androidx.compose.runtime.LaunchedEffect(refreshTick.value, context) {
        // On success the whole set is replaced by each user's callUsername, and toSet collapses
        // duplicates; Unavailable leaves the last good set in place.
        when (val result = DirectoryApi.fetch(context)) {
            is DirectoryApi.DirectoryResult.Success ->
                directoryUsernames.value = result.users.map { it.callUsername }.toSet()
            DirectoryApi.DirectoryResult.Unavailable -> Unit
        }
    }
    // The merge reruns only when one of these keys changes, because knownPeers() and
    // RecentCallsStore.get are read inside the block but are not keys. A new recent call therefore
    // shows up only after, say, the roster or the conversations change.
    val contacts = remember(roster, chatState.conversations, directoryUsernames.value, selfUsername, registrationState, context) {
        ContactsMerge.merge(
            roster = roster,
            // Peers from chats and from past calls both count as contacts.
            knownUsernames = ChatRepository.knownPeers() + RecentCallsStore.get(context),
            selfUsername = selfUsername,
            registrationState = registrationState,
            directoryUsernames = directoryUsernames.value,
        )
    }
    // This single flag drives the new-call row, every contact row and the wording of the empty
    // card.
    val registered = registrationState == VerifiedCallRepository.RegistrationState.REGISTERED

    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp)) {
        // Registration card -- the same composable the Call screen uses.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
        ) { Column(Modifier.fillMaxWidth().padding(16.dp)) { RegistrationStatusRow(registrationState, registrationError) } }

        Spacer(Modifier.height(14.dp))
        // Until registration completes, both the text field and the call button in this row are
        // disabled.
        NewCallRow(enabled = registered, onCall = onCall)

        Spacer(Modifier.height(14.dp))
        // Header with a manual-refresh control that re-runs the directory fetch.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("CONTACTS", color = GarmerixColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            // The clickable has no enabled flag, so refresh works even before registration.
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Filled.Refresh,
                contentDescription = "Refresh contacts",
                modifier = Modifier
                    .size(16.dp)
                    .clickable { refreshTick.value += 1 },
                tint = GarmerixColors.textMuted,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Taken when the merge returns nothing. The card's text then depends on the registered
        // flag.
        if (contacts.isEmpty()) {
            EmptyContactsCard(registered = registered, onRetry = { refreshTick.value += 1 })
        } else {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
            ) {
                Column(Modifier.fillMaxWidth()) {
                    // A divider goes before every row except the first, so three contacts get two
                    // dividers.
                    contacts.forEachIndexed { index, contact ->
                        if (index > 0) {
                            Box(Modifier.fillMaxWidth().height(1.dp).background(GarmerixColors.divider))
                        }
                        ContactRow(
                            contact = contact,
                            enabled = registered,
                            onCall = onCall,
                            onOpenChat = onOpenChat,
                        )
                    }
                }
            }
        }
    }
}

// One contact row: presence dot, username and presence line, then chat and call shortcuts
// and a disabled video-call icon.
@Composable
private fun ContactRow(
    contact: ContactsMerge.Contact,
    enabled: Boolean,
    onCall: (String) -> Unit,
    onOpenChat: (String) -> Unit,
) {
    // Tapping anywhere on the row opens the chat, the same action as the chat icon, and it is off
    // while unregistered.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onOpenChat(contact.username) }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        PresenceDot(contact.presence)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(contact.username, color = GarmerixColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text(presenceLabel(contact.presence), color = GarmerixColors.textMuted, fontSize = 12.sp)
        }
        // Messaging depends only on registration, so a busy contact can still be opened.
        CompactActionIcon(
            icon = Icons.Filled.Chat,
            contentDescription = "Message ${contact.username}",
            tint = GarmerixColors.brandBlue,
            enabled = enabled,
            onClick = { onOpenChat(contact.username) },
        )
        Spacer(Modifier.width(6.dp))
        // Calling is also blocked for BUSY peers. For example, a registered user sees the call
        // icon active for an OFFLINE contact but faded for a BUSY one.
        CompactActionIcon(
            icon = Icons.Filled.Call,
            contentDescription = "Call ${contact.username}",
            tint = GarmerixColors.brandGreen,
            enabled = enabled && contact.presence != ContactsMerge.PresenceStatus.BUSY,
            onClick = { onCall(contact.username) },
        )
        Spacer(Modifier.width(6.dp))
        // Video calling isn't available, so this icon is always shown dimmed and not clickable.
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_video_camera_off),
            contentDescription = "Video call — coming soon",
            modifier = Modifier.size(20.dp),
            tint = GarmerixColors.textMuted.copy(alpha = 0.5f),
        )
    }
}

// Small clickable icon shared by the row actions; when disabled it is drawn with a faded tint
// instead of being hidden.
@Composable
private fun CompactActionIcon(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    contentDescription: String,
    tint: androidx.compose.ui.graphics.Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // With enabled false the icon stays visible but clickable ignores taps, and the 40% muted tint
    // marks it inactive.
    androidx.compose.material3.Icon(
        imageVector = icon,
        contentDescription = contentDescription,
        modifier = Modifier
            .size(20.dp)
            .clickable(enabled = enabled, onClick = onClick),
        tint = if (enabled) tint else GarmerixColors.textMuted.copy(alpha = 0.4f),
    )
}

// Presence as a coloured dot: green when online, amber when busy, muted otherwise.
@Composable
private fun PresenceDot(status: ContactsMerge.PresenceStatus) {
    // This is an expression with no else branch, so adding a PresenceStatus value will not compile
    // until it gets a colour here.
    val color = when (status) {
        ContactsMerge.PresenceStatus.ONLINE -> GarmerixColors.statusPass
        ContactsMerge.PresenceStatus.BUSY -> GarmerixColors.scoreAmber
        ContactsMerge.PresenceStatus.OFFLINE -> GarmerixColors.textMuted.copy(alpha = 0.35f)
        ContactsMerge.PresenceStatus.UNKNOWN -> GarmerixColors.textMuted
    }
    Box(
        Modifier
            .size(10.dp)
            .background(color, CircleShape)
    )
}

/**
 * The labels pair with PresenceDot's colours, and UNKNOWN is worded as a transient reconnect
 * rather than offline.
 */
private fun presenceLabel(status: ContactsMerge.PresenceStatus) = when (status) {
    ContactsMerge.PresenceStatus.ONLINE -> "online"
    ContactsMerge.PresenceStatus.BUSY -> "in a call"
    ContactsMerge.PresenceStatus.OFFLINE -> "offline"
    ContactsMerge.PresenceStatus.UNKNOWN -> "reconnecting…"
}

// The "New call" row: dial any username by hand. The call button needs both registration and
// a username that UsernameStore.isValid accepts, so invalid entries are never attempted.
@Composable
private fun NewCallRow(enabled: Boolean, onCall: (String) -> Unit) {
    // Held with plain remember, so the typed text is lost whenever this row leaves composition.
    val draft = remember { mutableStateOf("") }
    // Normalises input before it is validated or sent: "  Alice " becomes "alice". Locale.ROOT
    // keeps lowercasing independent of the device language.
    val trimmed = draft.value.trim().lowercase(java.util.Locale.ROOT)
    // The isNotEmpty check comes first, so blank input is rejected without reaching
    // UsernameStore.isValid.
    val canCall = enabled && trimmed.isNotEmpty() && UsernameStore.isValid(trimmed)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Text("NEW CALL", color = GarmerixColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The field shows the raw draft; only the trimmed, lowercased form is ever passed
                // to onCall.
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                    singleLine = true,
                    placeholder = { Text("Username to call") },
                )
                Spacer(Modifier.width(10.dp))
                // After the call is handed off the draft is cleared, which makes trimmed empty and
                // turns the button off again until new input arrives.
                CompactActionIcon(
                    icon = Icons.Filled.Call,
                    contentDescription = "Call $trimmed",
                    tint = GarmerixColors.brandGreen,
                    enabled = canCall,
                    onClick = {
                        onCall(trimmed)
                        draft.value = ""
                    },
                )
            }
        }
    }
}

/**
 * Placeholder card for an empty merge result. Its wording and its retry action both come from
 * ContactsScreen.
 */
@Composable
private fun EmptyContactsCard(registered: Boolean, onRetry: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(Modifier.fillMaxWidth().padding(24.dp)) {
            Text(
                if (registered) "Nobody else is online yet" else "Not connected yet",
                color = GarmerixColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                if (registered)
                    "Open Garmerix Verified Call on another device with a different name to test — or wait for someone to call or message you. You can also use New call above if you already know someone's username."
                else
                    "Waiting to connect to the signaling server before any contact can appear here.",
                color = GarmerixColors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Retry is offered whether or not the user is registered. It only bumps the caller's
            // tick and so re-runs the directory fetch.
            TextButton(onClick = onRetry) {
                Text("Retry now")
            }
        }
    }
}
