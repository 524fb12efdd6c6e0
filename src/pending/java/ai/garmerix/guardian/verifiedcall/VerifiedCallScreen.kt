package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.ui.theme.GarmerixColors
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
