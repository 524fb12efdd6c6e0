package ai.garmerix.guardian.sos

import ai.garmerix.guardian.storage.SecurePrefs
import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Client-side format checks for the nominee form's email and phone fields.
private val EMAIL_REGEX = Regex("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}\$")
/**
 * Optional leading plus, then 8 to 16 characters that start and end with a digit, with spaces
 * allowed only in between.
 */
private val PHONE_REGEX = Regex("^\\+?[0-9][0-9 ]{6,14}[0-9]\$")

/**
 * The SOS tab: lists the trusted nominees and lets the user add, edit and remove them,
 * confirm consent for them, and see recent alerts and evidence.
 */
@Composable
fun SosScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both are remembered so one orchestrator and one client are kept for the life of this
    // screen's composition.
    val orchestrator = remember { SosOrchestrator(context) }
    val api = remember { NomineeAcceptanceApiClient(context) }

    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var nominees by remember { mutableStateOf<List<Nominee>>(emptyList()) }
    var evidence by remember { mutableStateOf<List<SosEvidenceEntry>>(emptyList()) }
    var recentAlertIds by remember { mutableStateOf<List<String>>(emptyList()) }
    // Updated by each reload and passed to every nominee item as the current time. It does not
    // tick on its own.
    var nowMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    var protectedUserName by remember {
        // This name appears in the consent dialog. "the user" is used until a name has been
        // derived and stored.
        mutableStateOf(SosFireStateStore.getProtectedUserName(context) ?: "the user")
    }

    // Derive a display name for the protected user from the account email's local part
    // (dots and underscores become spaces), store it, then load the screen's data.
    // A blank result keeps the current name.
    LaunchedEffect(Unit) {
        val accountEmail = SecurePrefs.getEmail(context)
        if (!accountEmail.isNullOrBlank()) {
            // Uses only the part before "@". Runs of dots and underscores become one space, and
            // each word is capitalised, so "first.last_name" gives "First Last Name".
            val derived = accountEmail.substringBefore("@")
                .replace(Regex("[._]+"), " ")
                .trim()
                .split(" ")
                .filter { it.isNotBlank() }
                .joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
            // An email whose local part is only dots or underscores derives to blank and leaves
            // the stored name alone.
            if (derived.isNotBlank()) {
                // The store write runs on the IO dispatcher so it stays off the main thread.
                withContext(Dispatchers.IO) {
                    SosFireStateStore.saveProtectedUserName(context, derived)
                }
                // The state is updated only after the save finishes, so the screen never shows a
                // name that failed to persist.
                protectedUserName = derived
            }
        }
        // Loading starts only after the name step, so the first load never races the name write.
        // LaunchedEffect(Unit) runs this once each time the screen enters composition.
        reload(scope, { isLoading = it }, { loadError = it }, context,
            { nominees = it }, { evidence = it }, { recentAlertIds = it }, { nowMillis = it })
    }

    var removeTarget by remember { mutableStateOf<Nominee?>(null) }
    var isRetracting by remember { mutableStateOf(false) }
    // Non-null while the consent confirmation dialog is shown for that nominee.
    var consentTarget by remember { mutableStateOf<ConsentTarget?>(null) }
    // The nominee being edited; showAddForm opens the same form for a new nominee.
    var editingNominee by remember { mutableStateOf<Nominee?>(null) }
    var showAddForm by remember { mutableStateOf(false) }
    // Per-nominee status message and busy flag, keyed by nominee id.
    val nomineeStatusMessage = remember { mutableStateMapOf<String, String>() }
    // These maps are remembered separately from the nominee list, so entries survive reloads until
    // they are overwritten.
    val nomineeBusy = remember { mutableStateMapOf<String, Boolean>() }

    if (isLoading) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                CircularProgressIndicator(color = GarmerixColors.brandBlue)
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Loading trusted contacts…",
                    fontSize = 13.sp,
                    color = GarmerixColors.textSecondary,
                )
            }
        }
        // Nothing below composes while loading, including the form, remove and consent dialogs. A
        // reload therefore hides any dialog that is still open.
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { Header() }

        // The error is shown above the list. The list still renders whatever the last successful
        // load left, or the empty state.
        if (loadError != null) {
            item {
                LoadErrorState(
                    loadError,
                    onRetry = {
                        reload(
                            scope,
                            { isLoading = it },
                            { loadError = it },
                            context,
                            { nominees = it },
                            { evidence = it },
                            { recentAlertIds = it },
                            { nowMillis = it },
                        )
                    },
                )
            }
        }

        if (nominees.isEmpty()) {
            item { EmptyNomineesState(editingNominee, { editingNominee = it }, { showAddForm = it }) }
        } else {
            for (nominee in nominees) {
                // Keys tie item state to the nominee id. LazyColumn requires keys to be unique, so
                // two nominees with the same id would fail.
                item(key = nominee.id) {
                    NomineeItem(
                        nominee = nominee,
                        nomineeStatusMessage = nomineeStatusMessage,
                        nomineeBusy = nomineeBusy,
                        nowMillis = nowMillis,
                        protectedUserName = protectedUserName,
                        editingNominee = editingNominee,
                        onSetEditing = { editingNominee = it },
                        showAddForm = showAddForm,
                        onSetShowAddForm = { showAddForm = it },
                        removeTarget = removeTarget,
                        onSetRemoveTarget = { removeTarget = it },
                        consentTarget = consentTarget,
                        onSetConsentTarget = { consentTarget = it },
                        scope = scope,
                        api = api,
                        context = context,
                        isLoading = isLoading,
                        loadError = loadError,
                        nominees = nominees,
                        evidence = evidence,
                        recentAlertIds = recentAlertIds,
                    )
                }
            }
        }

        // The add button and the limit hint are hidden while the form is open for either an add or
        // an edit.
        if (editingNominee == null && !showAddForm) {
            // At most two nominees can be added.
            if (nominees.size < 2) {
                item { AddButton({ editingNominee = it }, { showAddForm = it }) }
            } else {
                item { LimitHint() }
            }
        }

        item {
            RetractSection(isRetracting, recentAlertIds, scope, orchestrator, { isLoading = it },
                { loadError = it }, context, { nominees = it }, { evidence = it }, { nowMillis = it })
        }
        item {
            EvidenceSection({ evidence = it }, scope, { isLoading = it }, { loadError = it }, context,
                { nominees = it }, { recentAlertIds = it }, { nowMillis = it })
        }
        item { Footer() }
    }

    if (editingNominee != null || showAddForm) {
        // A local copy of the edited nominee. Null means the form is adding a new nominee, so no
        // id is excluded from the duplicate lists.
        val target = editingNominee
        NomineeFormDialog(
            existing = target,
            // Contact details already used by the other nominees.
            otherPhones = nominees.filter { it.id != target?.id }.map { it.phoneE164 },
            otherEmails = nominees.filter { it.id != target?.id }.map { it.email },
            onDismiss = {
                editingNominee = null
                showAddForm = false
            },
            onSave = { name, phone, email ->
                val previous = editingNominee
                // Any change to name, phone or email clears the user's consent and its
                // reconfirmation time.
                val contactChanged = previous != null && (
                    previous.name != name ||
                    previous.phoneE164 != phone ||
                    previous.email != email
                )
                // Only a changed email clears the nominee's acceptance.
                val emailChanged = previous != null && previous.email != email
                val nominee = Nominee(
                    id = previous?.id ?: NomineeStore.newNomineeId(),
                    name = name,
                    phoneE164 = phone,
                    email = email,
                    userConsentGivenAtMillis =
                        if (contactChanged || previous == null) null
                        else previous.userConsentGivenAtMillis,
                    lastReconfirmedAtMillis =
                        if (contactChanged || previous == null) null
                        else previous.lastReconfirmedAtMillis,
                    nomineeAcceptedAtMillis =
                        if (emailChanged || previous == null) null
                        else previous.nomineeAcceptedAtMillis,
                )
                scope.launch {
                    // onDone closes the form before reloading so that the reload's loading state
                    // does not bring the dialog back.
                    saveNominee(
                        nominee = nominee,
                        context = context,
                        onDone = {
                            editingNominee = null
                            showAddForm = false
                            reload(
                                scope,
                                { isLoading = it },
                                { loadError = it },
                                context,
                                { nominees = it },
                                { evidence = it },
                                { recentAlertIds = it },
                                { nowMillis = it },
                            )
                        },
                    )
                }
            },
        )
    }

    // The dialog uses the captured target, so its text stays fixed while the state is being
    // cleared.
    removeTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { removeTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // removeTarget is cleared only in onDone, so the dialog stays up until
                            // the delete completes.
                            deleteNominee(
                                nominee = target,
                                context = context,
                                onDone = {
                                    removeTarget = null
                                    reload(
                                        scope,
                                        { isLoading = it },
                                        { loadError = it },
                                        context,
                                        { nominees = it },
                                        { evidence = it },
                                        { recentAlertIds = it },
                                        { nowMillis = it },
                                    )
                                },
                            )
                        }
                    }
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { removeTarget = null }) { Text("Cancel") }
            },
            title = { Text("Remove ${target.name}?") },
            text = {
                Text(
                    "${target.name} will no longer receive an SOS alert, even if one would otherwise " +
                        "fire. You can add them again later — nothing else about your setup is affected.",
                )
            },
        )
    }

    // consentTarget carries whether this is a first confirmation or a reconfirmation, which
    // changes the dialog.
    consentTarget?.let { target ->
        ConsentDialog(
            nomineeName = target.nominee.name,
            protectedUserName = protectedUserName,
            isReconfirm = target.isReconfirm,
            onConfirm = {
                scope.launch {
                    // The dialog is dismissed only after the consent is recorded. The reload that
                    // follows picks up the new consent times.
                    confirmConsent(
                        target = target,
                        context = context,
                        onDone = {
                            consentTarget = null
                            reload(
                                scope,
                                { isLoading = it },
                                { loadError = it },
                                context,
                                { nominees = it },
                                { evidence = it },
                                { recentAlertIds = it },
                                { nowMillis = it },
                            )
                        },
                    )
                }
            },
            onDismiss = { consentTarget = null },
        )
    }
}
