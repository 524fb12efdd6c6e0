package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.R
import ai.garmerix.guardian.callanalysis.ConversationRiskEngine
import ai.garmerix.guardian.chat.ChatScreen
import ai.garmerix.guardian.chat.ContactsMerge
import ai.garmerix.guardian.ui.theme.GarmerixColors
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.CallPhase
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.RegistrationState
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Registration state of the username connection as one line, with the last error below it. */
@Composable
fun RegistrationStatusRow(state: RegistrationState, error: String?) {
    val (color, label) = when (state) {
        RegistrationState.REGISTERED -> GarmerixColors.statusPass to "Ready to receive calls"
        RegistrationState.CONNECTING -> GarmerixColors.scoreAmber to "Connecting…"
        RegistrationState.RECONNECTING -> GarmerixColors.scoreAmber to "Reconnecting…"
        RegistrationState.FAILED -> GarmerixColors.statusFail to "Could not connect"
        RegistrationState.AUTH_FAILED -> GarmerixColors.statusFail to "Please sign in again"
        RegistrationState.UNREGISTERED -> GarmerixColors.textMuted to "Not connected"
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            androidx.compose.foundation.layout.Box(Modifier.size(10.dp).background(color, CircleShape))
            Spacer(Modifier.width(10.dp))
            Text(label, color = GarmerixColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        if (!error.isNullOrBlank() && state != RegistrationState.REGISTERED) {
            Spacer(Modifier.height(4.dp))
            Text(error, color = GarmerixColors.textSecondary, fontSize = 12.sp)
        }
    }
}

/** Asks [VerifiedCallService] to (re-)register the saved username. */
internal fun ensureRegistered(context: Context) {
    runCatching {
        context.startService(
            Intent(context, VerifiedCallService::class.java).setAction(VerifiedCallService.ACTION_REGISTER),
        )
    }.onFailure { Log.w("VerifiedCall", "[VerifiedCall] could not start REGISTER", it) }
}

/**
 * Calls [target] by username: asks for RECORD_AUDIO first when it is missing, registers first when
 * the connection is not ready, else records the call in [RecentCallsStore] and sends CALL_USERNAME.
 */
internal fun placeCall(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    state: State<VerifiedCallRepository.Snapshot>,
    recordAudioGranted: MutableState<Boolean>,
    target: String,
) {
    recordAudioGranted.value = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (!recordAudioGranted.value) {
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    if (state.value.registrationState != RegistrationState.REGISTERED) {
        ensureRegistered(context)
        return
    }
    RecentCallsStore.recordCall(context, target)
    runCatching {
        context.startService(
            Intent(context, VerifiedCallService::class.java)
                .setAction(VerifiedCallService.ACTION_CALL_USERNAME)
                .putExtra(VerifiedCallService.EXTRA_PEER_USERNAME, target),
        )
    }.onFailure { Log.w("VerifiedCall", "[VerifiedCall] could not start CALL_USERNAME", it) }
}

/**
 * Save of the username setup card: checks the [UsernameStore] rules, keeps an unchanged name
 * without asking the server, else claims it through [UsernameApi.update]; on success stores the
 * server's name and hands it to [onSave].
 */
internal fun saveUsername(
    trimmed: String,
    originalValue: String,
    context: Context,
    onSave: (String) -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    if (busy.value) return
    if (!UsernameStore.isValid(trimmed)) {
        error.value = "Use 3–20 characters: a–z, 0–9, '.', '_' or '-'."
        return
    }
    error.value = null
    if (trimmed == originalValue) {
        UsernameStore.set(context, trimmed)
        onSave(trimmed)
        return
    }
    busy.value = true
    scope.launch {
        val result = UsernameApi.update(context, trimmed)
        busy.value = false
        when (result) {
            is UsernameApi.UsernameChangeResult.Success -> {
                UsernameStore.set(context, result.callUsername)
                onSave(result.callUsername)
            }
            UsernameApi.UsernameChangeResult.Taken -> error.value = "That name is already taken."
            UsernameApi.UsernameChangeResult.NotSignedIn ->
                error.value = "You're signed out. Please log in again to choose your name."
            UsernameApi.UsernameChangeResult.Invalid, UsernameApi.UsernameChangeResult.Unavailable ->
                error.value = "Could not save your name. Please try again."
        }
    }
}

/** Sends [action] (with [extras]) to [VerifiedCallService]. */
private fun sendServiceAction(context: Context, action: String, vararg extras: Pair<String, String>) {
    val intent = Intent(context, VerifiedCallService::class.java).setAction(action)
    extras.forEach { (k, v) -> intent.putExtra(k, v) }
    runCatching { context.startService(intent) }
        .onFailure { Log.w("VerifiedCall", "[VerifiedCall] could not start $action", it) }
}

/**
 * The Verified Call tab: username setup, registration and contacts, calls by username or by room
 * code, the incoming-call and in-call views, chats, and the change-name and server dialogs.
 * [chatPeerRequest] opens that peer's chat (a message notification's tap).
 */
@Composable
fun VerifiedCallScreen(chatPeerRequest: String? = null) {
    val context = LocalContext.current
    val state = VerifiedCallRepository.state.collectAsState()
    val s = state.value
    val scope = rememberCoroutineScope()
    val recordAudioGranted = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        recordAudioGranted.value = it
    }
    val openChatWith = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(chatPeerRequest) { if (chatPeerRequest != null) openChatWith.value = chatPeerRequest }
    val savedUsername = remember { mutableStateOf(UsernameStore.get(context)) }
    LaunchedEffect(savedUsername.value) { if (savedUsername.value != null) ensureRegistered(context) }
    val showChangeName = remember { mutableStateOf(false) }
    val showDevOverride = remember { mutableStateOf(false) }
    val onCall = PlaceCallAction(context, permissionLauncher, state, recordAudioGranted)

    val chatPeer = openChatWith.value
    val inCall = s.phase in setOf(CallPhase.OUTGOING_RINGING, CallPhase.WAITING_FOR_PEER, CallPhase.CONNECTING, CallPhase.CONNECTED)
    Box(Modifier.fillMaxSize().background(GarmerixColors.bgDark)) {
        when {
            chatPeer != null && s.phase != CallPhase.INCOMING_RINGING && !inCall -> {
                val presence = ContactsMerge.merge(s.roster, listOf(chatPeer), s.myUsername, s.registrationState)
                    .firstOrNull()?.presence ?: ContactsMerge.PresenceStatus.UNKNOWN
                ChatScreen(chatPeer, presence, onBack = { openChatWith.value = null }, onCall = onCall)
            }
            savedUsername.value == null -> UsernameSetupCard(context, scope) { savedUsername.value = it }
            s.phase == CallPhase.INCOMING_RINGING -> IncomingCallView(context, s.peerUsername.orEmpty())
            inCall -> InCallView(context, s)
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 12.dp)) {
                item {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Verified Call", color = GarmerixColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text(
                                "You are ${s.myUsername ?: savedUsername.value}",
                                color = GarmerixColors.textSecondary,
                                fontSize = 13.sp,
                            )
                        }
                        TextButton(onClick = { showChangeName.value = true }) { Text("Change name") }
                        TextButton(onClick = { showDevOverride.value = true }) { Text("Server") }
                    }
                    s.statusMessage?.let {
                        Text(it, color = GarmerixColors.textMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp))
                    }
                }
                item {
                    val rosterItem = remember { RegistrationRosterItem(state, context, permissionLauncher, recordAudioGranted, openChatWith) }
                    with(rosterItem) { invoke() }
                }
                item { RoomCallCard(context, permissionLauncher, recordAudioGranted) }
            }
        }
    }
    if (showChangeName.value) ChangeNameDialog(context, scope, s.myUsername ?: savedUsername.value.orEmpty(), showChangeName)
    if (showDevOverride.value) DevOverrideDialog(context, showDevOverride)
}

/** First run: pick the username others call. */
@Composable
private fun UsernameSetupCard(context: Context, scope: CoroutineScope, onSave: (String) -> Unit) {
    val input = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    Card(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("Choose your call name", color = GarmerixColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("Others call and message you by this name.", color = GarmerixColors.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = input.value,
                onValueChange = UsernameInputChange(input),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text("e.g. ravi.k") },
                enabled = !busy.value,
            )
            error.value?.let { Text(it, color = GarmerixColors.statusFail, fontSize = 12.sp) }
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = UsernameSaveAction(input.value.trim(), "", context, onSave, scope, busy, error),
                enabled = !busy.value && input.value.isNotBlank(),
            ) { UsernameSetupSaveLabel(busy.value) }
        }
    }
}

/** The ringing screen: accept or decline the caller. */
@Composable
private fun IncomingCallView(context: Context, from: String) {
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text("$from is calling", color = GarmerixColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Garmerix Verified Call", color = GarmerixColors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(32.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(40.dp)) {
            ControlButton(iconRes = R.drawable.ic_call_end, description = "Decline", selected = true, selectedTint = GarmerixColors.statusStop) {
                sendServiceAction(context, VerifiedCallService.ACTION_DECLINE_CALL)
            }
            ControlButton(icon = Icons.Filled.Call, description = "Accept", selected = true, selectedTint = GarmerixColors.brandGreen) {
                sendServiceAction(context, VerifiedCallService.ACTION_ACCEPT_CALL)
            }
        }
    }
}

/** A call being set up or in progress: who, status, live warning, transcript and the controls. */
@Composable
private fun InCallView(context: Context, s: VerifiedCallRepository.Snapshot) {
    val scrollState = rememberScrollState()
    LaunchedEffect(s.fullTranscript) { ScrollToBottomEffect(scrollState)() }
    Column(Modifier.fillMaxSize().padding(18.dp)) {
        Text(s.peerUsername ?: s.pendingCallTarget.orEmpty(), color = GarmerixColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        s.statusMessage?.let { Text(it, color = GarmerixColors.textSecondary, fontSize = 13.sp) }
        Spacer(Modifier.height(10.dp))
        val (bandColor, bandLabel) = when (s.riskBand) {
            ConversationRiskEngine.RiskBand.HIGH -> GarmerixColors.scoreRed to "Likely scam"
            ConversationRiskEngine.RiskBand.MEDIUM -> GarmerixColors.scoreAmber to "Suspicious"
            ConversationRiskEngine.RiskBand.LOW -> GarmerixColors.scoreGreen to "No scam signs"
        }
        Text(bandLabel, color = bandColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        s.liveWarningLabel?.let {
            Text("Warning: $it. You can end this call.", color = GarmerixColors.scoreRed, fontSize = 13.sp)
        }
        Spacer(Modifier.height(10.dp))
        Column(
            Modifier.weight(1f).fillMaxWidth().background(GarmerixColors.surface, RoundedCornerShape(12.dp))
                .padding(12.dp).verticalScroll(scrollState),
        ) {
            Text(s.fullTranscript.ifBlank { "Live transcript appears here." }, color = GarmerixColors.textSecondary, fontSize = 14.sp)
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            ControlButton(
                iconRes = if (s.muted) R.drawable.ic_mic_off else R.drawable.ic_mic,
                description = if (s.muted) "Unmute" else "Mute",
                selected = s.muted,
                selectedTint = GarmerixColors.brandBlue,
            ) { sendServiceAction(context, VerifiedCallService.ACTION_TOGGLE_MUTE) }
            ControlButton(
                iconRes = if (s.speakerOn) R.drawable.ic_speaker_on else R.drawable.ic_speaker_off,
                description = "Speaker",
                selected = s.speakerOn,
                selectedTint = GarmerixColors.brandBlue,
            ) { sendServiceAction(context, VerifiedCallService.ACTION_TOGGLE_SPEAKER) }
            ControlButton(iconRes = R.drawable.ic_call_end, description = "Hang up", selected = true, selectedTint = GarmerixColors.statusStop) {
                sendServiceAction(context, VerifiedCallService.ACTION_HANGUP)
            }
        }
    }
}

/** Calls by room code: host or join on this Wi-Fi (LAN), or join through a signaling server. */
@Composable
private fun RoomCallCard(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recordAudioGranted: MutableState<Boolean>,
) {
    val room = remember { mutableStateOf("") }
    // The room server speaks its own protocol (WsSignaling), not the username signaling one: typed in.
    val url = remember { mutableStateOf("") }
    fun start(action: String, vararg extras: Pair<String, String>) {
        recordAudioGranted.value = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!recordAudioGranted.value) permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        else sendServiceAction(context, action, VerifiedCallService.EXTRA_ROOM_CODE to room.value.trim(), *extras)
    }
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("ROOM CALL", color = GarmerixColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            OutlinedTextField(room.value, { room.value = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Room code") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { start(VerifiedCallService.ACTION_HOST) }, enabled = room.value.isNotBlank()) { Text("Host on Wi-Fi") }
                OutlinedButton(onClick = { start(VerifiedCallService.ACTION_JOIN) }, enabled = room.value.isNotBlank()) { Text("Join on Wi-Fi") }
            }
            OutlinedTextField(url.value, { url.value = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Signaling URL") })
            OutlinedButton(
                onClick = { start(VerifiedCallService.ACTION_JOIN_WS, VerifiedCallService.EXTRA_SIGNALING_URL to url.value.trim()) },
                enabled = room.value.isNotBlank() && url.value.isNotBlank(),
            ) { Text("Join by code") }
        }
    }
}

@Composable
private fun ChangeNameDialog(context: Context, scope: CoroutineScope, current: String, showChangeName: MutableState<Boolean>) {
    val newName = remember { mutableStateOf(current) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = CloseNameDialogAction(busy, showChangeName),
        title = { Text("Change your call name") },
        text = {
            Column {
                OutlinedTextField(newName.value, NewNameChange(newName), singleLine = true, enabled = !busy.value)
                error.value?.let { Text(it, color = GarmerixColors.statusFail, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = SaveNameAction(scope, busy, error, context, newName.value.trim(), showChangeName)) {
                SaveButtonLabel(busy)(this)
            }
        },
        dismissButton = { TextButton(onClick = CloseNameDialogAction(busy, showChangeName)) { Text("Cancel") } },
    )
}

@Composable
private fun DevOverrideDialog(context: Context, showDevOverride: MutableState<Boolean>) {
    val urlInput = remember { mutableStateOf(GarmerixCallConfig.devOverrideUrl(context).orEmpty()) }
    val tokenInput = remember { mutableStateOf(GarmerixCallConfig.devOverrideToken(context).orEmpty()) }
    val turn = remember { GarmerixCallConfig.turnConfig(context) }
    val turnUrls = remember { mutableStateOf(GarmerixCallConfig.devOverrideTurnUrls(context).orEmpty()) }
    val turnUsername = remember { mutableStateOf(turn?.username.orEmpty()) }
    val turnCredential = remember { mutableStateOf(turn?.credential.orEmpty()) }
    AlertDialog(
        onDismissRequest = HideDevOverrideAction(showDevOverride),
        title = { Text("Signaling server") },
        text = {
            Column {
                OutlinedTextField(urlInput.value, UrlInputChange(urlInput), singleLine = true, placeholder = { Text(GarmerixCallConfig.SIGNALING_URL) })
                OutlinedTextField(tokenInput.value, TokenInputChange(tokenInput), singleLine = true, placeholder = { Text("App token (optional)") })
                OutlinedTextField(turnUrls.value, { turnUrls.value = it }, singleLine = true, placeholder = { Text("TURN URLs (optional)") })
                OutlinedTextField(turnUsername.value, { turnUsername.value = it }, singleLine = true, placeholder = { Text("TURN username") })
                OutlinedTextField(turnCredential.value, { turnCredential.value = it }, singleLine = true, placeholder = { Text("TURN credential") })
            }
        },
        confirmButton = {
            TextButton(onClick = {
                GarmerixCallConfig.setDevOverrideTurn(context, turnUrls.value, turnUsername.value, turnCredential.value)
                SaveDevOverrideAction(context, urlInput, tokenInput, showDevOverride)()
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = HideDevOverrideAction(showDevOverride)) { Text("Cancel") } },
    )
}
