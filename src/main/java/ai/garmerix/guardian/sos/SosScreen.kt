/*
 * Drives the SOS tab: a Compose screen that loads trusted contacts (nominees), SOS evidence
 * entries and recent alert ids from on-device stores, then lets the user add, edit, remove,
 * consent to and invite those contacts. SosScreen keeps every piece of screen state in a
 * remembered MutableState and passes those same objects to action classes, routines and reload, so
 * their writes come back into the screen as recompositions. reload does the store reads on the IO
 * dispatcher and either swaps in all three lists or sets an error text; both paths clear the
 * loading flag. While that flag is set, only a spinner is drawn and no dialog appears. Pure
 * helpers turn arm states, outcomes and trigger conditions into text and colours, and the form's
 * save path trims, validates and checks for duplicates before handing values back.
 */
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
import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContactEmergency
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

// Client-side format checks for the nominee form's email and phone fields.
private val EMAIL_REGEX = Regex("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}\$")
/**
 * Phone format: an optional leading plus, one digit, then 6 to 14 digits or spaces, then a closing
 * digit, so 8 to 16 characters after the plus. For "+91 98765 43210" the first digit is 9, the
 * middle "1 98765 4321" is 12 characters and the last is 0, so it matches. Dashes, brackets and
 * dots fail. Spaces count toward the length, so a number with many spaces can fail even when its
 * digits would fit.
 */
private val PHONE_REGEX = Regex("^\\+?[0-9][0-9 ]{6,14}[0-9]\$")

/**
 * The SOS tab: lists the trusted nominees and lets the user add, edit and remove them,
 * confirm consent for them, and see recent alerts and evidence.
 */
@Composable
fun SosScreen() {
    // The composition's Context is read once per composition and captured by the remembered
    // objects and action classes below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered with no key, so one SosOrchestrator and one NomineeAcceptanceApiClient last as
    // long as the screen is in composition and are not rebuilt on recomposition. Both are built
    // from the Context read above.
    val orchestrator = remember { SosOrchestrator(context) }
    val api = remember { NomineeAcceptanceApiClient(context) }

    // Each piece of state is held twice: as the MutableState object, which is handed to reload and
    // the action classes so their writes land here, and as a delegated local for reading in this
    // function. Loading starts true, so the first frames show only the spinner until something
    // clears the flag.
    val isLoadingState = remember { mutableStateOf(true) }
    val isLoading by isLoadingState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val loadError by loadErrorState
    val nomineesState = remember { mutableStateOf<List<Nominee>>(emptyList()) }
    val nominees by nomineesState
    val evidenceState = remember { mutableStateOf<List<SosEvidenceEntry>>(emptyList()) }
    val recentAlertIdsState = remember { mutableStateOf<List<String>>(emptyList()) }
    // Time used for arm-state and "time ago" calculations. reload refreshes it only after a
    // successful load, so those labels stay fixed between reloads and do not tick on their own.
    val nowMillisState = remember { mutableStateOf(System.currentTimeMillis()) }
    val nowMillis by nowMillisState
    // Seeded from the fire-state store, with "the user" when nothing is stored. The start-up
    // effect below may replace it with a name built from the account email.
    val protectedUserNameState = remember {
        mutableStateOf(SosFireStateStore.getProtectedUserName(context) ?: "the user")
    }
    var protectedUserName by protectedUserNameState
    // One reload of nominees, evidence and alert ids into the states above.
    val reloadAll = remember {
        // Remembered once, so it keeps the same scope and state objects for the whole time the
        // screen is shown. The start-up effect calls it like a function once the name has been
        // handled.
        ReloadAction(scope, isLoadingState, loadErrorState, context, nomineesState, evidenceState, recentAlertIdsState, nowMillisState)
    }

    // Derive a display name for the protected user from the account email's local part
    // (dots and underscores become spaces), store it, then load the screen's data.
    // A blank result keeps the current name.
    LaunchedEffect(Unit) {
        // Example of the derivation: "first.second_third@host" keeps "first.second_third" and
        // turns it into "first second third". Empty pieces are dropped, and capitalising the first
        // character of each piece gives "First Second Third". Digits and hyphens pass through
        // unchanged.
        val accountEmail = SecurePrefs.getEmail(context)
        // A null or blank account email skips the name step entirely, but the reload at the end of
        // the effect still runs.
        if (!accountEmail.isNullOrBlank()) {
            // The regex collapses any run of dots and underscores into a single space. The
            // split-and-filter then drops empty pieces, so leading, trailing or doubled separators
            // leave no stray spaces. Only the first character of each word is uppercased, and the
            // rest keeps its case.
            val derived = accountEmail.substringBefore("@")
                .replace(Regex("[._]+"), " ")
                .trim()
                .split(" ")
                .filter { it.isNotBlank() }
                .joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
            // A local part made only of separators, such as "._", becomes blank here, so nothing
            // is written.
            if (derived.isNotBlank()) {
                // The store write runs on the IO dispatcher. The state assignment after it runs
                // back in the effect's own context, where Compose state is written.
                withContext(Dispatchers.IO) {
                    SosFireStateStore.setProtectedUserName(context, derived)
                }
                // Updating the state directly lets the cards and consent dialog show the new name
                // without waiting for a reload.
                protectedUserName = derived
            }
        }
        // This is the screen's first data load. Because loading starts true, the spinner stays up
        // until the loading flag is cleared.
        reloadAll()
    }

    // When non-null, the delete confirmation dialog is shown for that nominee. The Cancel button
    // and dismissal clear it.
    val removeTargetState = remember { mutableStateOf<Nominee?>(null) }
    var removeTarget by removeTargetState
    // Passed only to FalseAlarmItem together with the recent alert ids and the orchestrator.
    val isRetractingState = remember { mutableStateOf(false) }
    // Non-null while the consent confirmation dialog is shown for that nominee.
    val consentTargetState = remember { mutableStateOf<ConsentTarget?>(null) }
    var consentTarget by consentTargetState
    // The nominee being edited; showAddForm opens the same form for a new nominee.
    val editingNomineeState = remember { mutableStateOf<Nominee?>(null) }
    var editingNominee by editingNomineeState
    val showAddFormState = remember { mutableStateOf(false) }
    var showAddForm by showAddFormState
    // Per-nominee status message and busy flag, keyed by nominee id.
    val nomineeStatusMessage = remember { mutableStateMapOf<String, String>() }
    // A missing key reads as not busy and no message, because the card checks == true and does a
    // nullable lookup. The maps are remembered apart from the nominee list, so their entries
    // survive reloads of that list.
    val nomineeBusy = remember { mutableStateMapOf<String, Boolean>() }

    // While loading, the function returns before the list and all dialogs are composed. Any open
    // dialog therefore vanishes during a reload and comes back afterwards only if its state is
    // still set.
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
        // An early return from a composable. Nothing below, including the form, remove and consent
        // dialogs, runs for this composition.
        return
    }

    // Item order: header, optional error banner, nominee cards or the empty state, the add button
    // or limit hint, false-alarm card, evidence log, then the disclaimer.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { SosHeaderCard() }

        // A failed reload leaves the previous lists in place, because the failure path touches
        // only the error and loading states. The banner therefore sits above whatever nominees
        // were last loaded successfully.
        if (loadError != null) {
            item {
                // The banner item gets the same error, loading and data states that reload uses.
                with(ErrorBannerItem(loadErrorState, scope, isLoadingState, context, nomineesState, evidenceState, recentAlertIdsState, nowMillisState)) { Content() }
            }
        }

        // An empty list shows only the empty-state item. The add button below is still shown,
        // since its condition depends on the form state and the list size, not on emptiness.
        if (nominees.isEmpty()) {
            item { with(EmptyStateItem(editingNomineeState, showAddFormState)) { Content() } }
        } else {
            for (nominee in nominees) {
                // Keying by nominee id lets Compose keep each card's identity across reloads.
                // LazyColumn requires unique keys, so two nominees with the same id would fail
                // here. New nominees get their id from NomineeStore.newNomineeId.
                item(key = nominee.id) {
                    // The action objects are built again on every composition, each capturing this
                    // nominee. The busy flag and status message come from the per-id maps, and the
                    // check-status action also receives the full set of reload states.
                    NomineeCard(
                        nominee = nominee,
                        nowMillis = nowMillis,
                        protectedUserName = protectedUserName,
                        statusMessage = nomineeStatusMessage[nominee.id],
                        busy = nomineeBusy[nominee.id] == true,
                        onEdit = EditNomineeAction(nominee, editingNomineeState, showAddFormState),
                        onRemove = RemoveNomineeAction(nominee, removeTargetState),
                        onGiveConsent = GrantConsentAction(nominee, consentTargetState),
                        onReconfirmConsent = DeclineConsentAction(nominee, consentTargetState),
                        onSendInvite = SendInviteAction(scope, nomineeBusy, nominee, nomineeStatusMessage, api, protectedUserNameState),
                        onCheckStatus = ConfirmAcceptanceAction(
                            scope, nomineeBusy, nominee, nomineeStatusMessage, api, context, isLoadingState,
                            loadErrorState, nomineesState, evidenceState, recentAlertIdsState, nowMillisState,
                        ),
                    )
                }
            }
        }

        // The add button and the limit hint are both hidden while the add or edit form is open, so
        // a second form cannot be requested on top of it.
        if (editingNominee == null && !showAddForm) {
            // At most two nominees can be added.
            if (nominees.size < NomineeArming.MAX_NOMINEES) {
                // This button and the empty-state item both receive the editing and show-form
                // states that control the form dialog.
                item { with(AddNomineeButton(editingNomineeState, showAddFormState)) { Content() } }
            } else {
                // Reached once the list size equals or exceeds NomineeArming.MAX_NOMINEES.
                item { LimitHint() }
            }
        }

        item {
            // Receives the orchestrator, the retracting flag and the recent alert ids, along with
            // the reload states.
            with(FalseAlarmItem(isRetractingState, recentAlertIdsState, scope, orchestrator, isLoadingState,
                loadErrorState, context, nomineesState, evidenceState, nowMillisState)) { Content() }
        }
        // sosScreenEvidenceItem is an ordinary call made while the list is being built. Its return
        // value becomes this item's content, and the evidence list state is passed in instead of a
        // read value.
        item(content = sosScreenEvidenceItem(evidenceState, scope, isLoadingState, loadErrorState, context,
                nomineesState, recentAlertIdsState, nowMillisState))
        // The disclaimer is always the last item, after the evidence log.
        item { SosDisclaimerCard() }
    }

    // One dialog serves both paths: editingNominee set means edit, while showAddForm with a null
    // editingNominee means add.
    if (editingNominee != null || showAddForm) {
        // For an add, target is null and every nominee's id differs from null, so every existing
        // phone and email counts as taken. For an edit, the edited contact's own details are left
        // out, so saving it unchanged does not flag a duplicate.
        val target = editingNominee
        // How onSave rebuilds the nominee: a new contact gets a fresh id and all three timestamps
        // null. Editing only the name keeps the id and acceptance time but nulls consent and
        // reconfirmation. Editing the email nulls all three. Saving with nothing changed keeps
        // every timestamp.
        NomineeFormDialog(
            nominee = target,
            // Contact details already used by the other nominees.
            otherNomineePhones = nominees.filter { it.id != target?.id }.map { it.phoneE164 },
            otherNomineeEmails = nominees.filter { it.id != target?.id }.map { it.email },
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
                    // saveNominee closes the form before reloading so that the reload's loading
                    // state does not bring the dialog back.
                    saveNominee(
                        context, nominee, editingNomineeState, showAddFormState, scope, isLoadingState,
                        loadErrorState, nomineesState, evidenceState, recentAlertIdsState, nowMillisState,
                    )
                }
            },
        )
    }

    // The dialog is composed only while removeTarget is non-null, and the lambda works on that
    // captured nominee even if the state changes later.
    removeTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { removeTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // removeTarget is cleared only after the removal, so the dialog stays up
                            // until the delete completes.
                            RemoveNomineeRoutine(
                                context, target, removeTargetState, scope, isLoadingState, loadErrorState,
                                nomineesState, evidenceState, recentAlertIdsState, nowMillisState,
                            ).run()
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

    // Decline and outside dismissal only clear consentTarget, so nothing is written. Accept hands
    // the captured target, its state and the reload states to ConsentUpdateRoutine in the screen's
    // scope.
    consentTarget?.let { target ->
        ConsentDialog(
            nomineeName = target.nominee.name,
            protectedUserName = protectedUserName,
            isReconfirm = target.isReconfirm,
            onAccept = {
                scope.launch {
                    // The routine is built fresh for each tap and run inside the launched
                    // coroutine.
                    ConsentUpdateRoutine(
                        target, context, consentTargetState, scope, isLoadingState, loadErrorState,
                        nomineesState, evidenceState, recentAlertIdsState, nowMillisState,
                    ).run()
                }
            },
            onDecline = { consentTarget = null },
        )
    }
}

/**
 * Log tag used by reload's failure warning.
 */
private const val TAG = "SosScreen"

/**
 * Thin wrappers over MutableState. Each reads or assigns value with no other side effect, so
 * calling one is the same as touching state.value directly, and a write triggers recomposition of
 * its readers.
 */
private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readLoadError(state: MutableState<String?>): String? = state.value

private fun readNominees(state: MutableState<List<Nominee>>): List<Nominee> = state.value

internal fun readEvidence(state: MutableState<List<SosEvidenceEntry>>): List<SosEvidenceEntry> = state.value

internal fun readRecentAlertIds(state: MutableState<List<String>>): List<String> = state.value

internal fun readNowMillis(state: MutableState<Long>): Long = state.value

private fun setNowMillis(state: MutableState<Long>, value: Long) { state.value = value }

private fun setLoadError(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * The internal readers and setters in this group are visible across the module, while the private
 * ones are visible only in this file.
 */
internal fun readDraftText(state: MutableState<String?>): String? = state.value

private fun readSelectedNominee(state: MutableState<Nominee?>): Nominee? = state.value

private fun readConfirmed(state: MutableState<Boolean>): Boolean = state.value

internal fun setConfirmed(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPendingNominee(state: MutableState<Nominee?>): Nominee? = state.value

private fun readConsentTarget(state: MutableState<ConsentTarget?>): ConsentTarget? = state.value

internal fun readConsentGiven(state: MutableState<Boolean>): Boolean = state.value

internal fun setConsentGiven(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Reloads nominees, recent evidence entries and recent alert ids off the main thread.
 */
internal fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    context: Context,
    nominees: MutableState<List<Nominee>>,
    evidence: MutableState<List<SosEvidenceEntry>>,
    recentAlertIds: MutableState<List<String>>,
    nowMillis: MutableState<Long>,
) {
    // Loading is set and the old error cleared before any I/O starts. A retry therefore hides the
    // previous banner and shows the spinner at once.
    scope.launch {
        setLoading(loading, true)
        setLoadError(loadError, null)
        runCatching {
            // All three store reads share one IO block inside runCatching. If any read throws,
            // none of the lists is updated, so the screen never mixes fresh and stale data from
            // one load.
            withContext(Dispatchers.IO) {
                val nomineeList = NomineeStore.getNominees(context)
                // The store keeps at most its last 100 entries.
                val evidenceList = SosEvidenceStore.getEntries(context)
                val recentAlerts = SosFireStateStore.getRecentAlertIds(context)
                // The Triple is destructured in onSuccess. The order is nominees, evidence, then
                // alert ids.
                Triple(nomineeList, evidenceList, recentAlerts)
            }
        }.onSuccess { (nomineeList, evidenceList, recentAlerts) ->
            setNomineeListState(nominees, nomineeList)
            // The lists are assigned before the loading flag drops, so the first frame without the
            // spinner already shows the new data.
            setEvidenceListState(evidence, evidenceList)
            setStringListState(recentAlertIds, recentAlerts)
            // The clock is captured only on success. After a failed load, arm states keep using
            // the time of the last good load.
            setNowMillis(nowMillis, System.currentTimeMillis())
            setLoading(loading, false)
        }.onFailure { e ->
            Log.w(TAG, "[SOS] failed to load nominees/evidence", e)
            // Example: an exception with no message gives "Could not load your trusted-contact
            // data. Unknown error."
            setLoadError(loadError, "Could not load your trusted-contact data. ${e.message ?: "Unknown error."}")
            // Loading must be cleared on failure too. Otherwise the early return in SosScreen
            // would keep the spinner up for good.
            setLoading(loading, false)
        }
    }
}

/** Shown instead of the add button once the maximum of trusted contacts is reached. */
@Composable
private fun LimitHint() {
    // The count comes from NomineeArming.MAX_NOMINEES, so this hint matches the limit the screen
    // enforces.
    Text(
        "You have added the maximum of ${NomineeArming.MAX_NOMINEES} trusted contacts. Remove one to add someone else.",
        color = GarmerixColors.textMuted,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
}

/** Title row and explanation of what trusted contacts are for. */
@Composable
internal fun SosHeaderCard() {
    // Static header with no state and no callbacks: an icon and title row, then the explanatory
    // paragraph.
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.ContactEmergency,
                contentDescription = null,
                tint = GarmerixColors.brandOrange,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "Trusted Contacts",
                color = GarmerixColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "If Garmerix Guardian detects strong, specific evidence you're being scammed on a live call, it can automatically email up to 2 people you choose, asking them to check in with you. Nothing is sent without your explicit consent, given per contact, in advance \u2014 never a default-on setting.",
            color = GarmerixColors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Part of the SOS screen: the empty-state card shown when no trusted contacts exist,
 * the error banner with a retry action, and helper text for nominee arming status.
 */

@Composable
internal fun EmptyStateCard(onAddClick: () -> Unit) {
    // A full-width card with one action. onAddClick is passed straight to the button.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Default.ContactEmergency,
                contentDescription = null,
                tint = GarmerixColors.textMuted,
                modifier = Modifier.size(40.dp),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "No trusted contacts yet",
                color = GarmerixColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Add up to 2 people — family or a close friend — who Garmerix can email if " +
                    "it detects strong signs you're being scammed on a call (e.g. a scammer walking " +
                    "you through a SIM-swap code, or pressuring you into isolation). Until you add " +
                    "and consent to at least one, this protection does nothing — no alert can ever be sent.",
                color = GarmerixColors.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(14.dp))
            // Fixed 48 dp height across the card's full width, in the brand blue used for the
            // primary actions on this screen.
            Button(
                onClick = onAddClick,
                colors = ButtonDefaults.buttonColors(containerColor = GarmerixColors.brandBlue),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
            ) {
                Text("+ Add Contact", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
internal fun ErrorBanner(message: String, onRetry: () -> Unit) {
    // The card tint is the critical colour at 12% alpha behind an icon in the full colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = GarmerixColors.severityCritical.copy(alpha = 0.12f),
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.ErrorOutline,
                contentDescription = null,
                tint = GarmerixColors.severityCritical,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets long error texts wrap inside the row while the Retry button keeps
            // its space at the end.
            Text(
                text = message,
                color = GarmerixColors.textPrimary,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onRetry) {
                Text("Retry", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Plain-language explanation of what a given arm state means for this contact.
 */
private fun armReasonText(
    state: NomineeArmState,
    nominee: Nominee,
    protectedUserName: String,
): String = when (state) {
    // The when covers every NomineeArmState with no else, so adding a state to that enum will not
    // compile until it gets a text here. ifBlank fallbacks keep the sentences readable for unnamed
    // contacts.
    NomineeArmState.DISARMED_MISSING_PHONE ->
        "No phone number on file — required so Garmerix can recognise ${nominee.name.ifBlank { "this contact" }} if they're the one actually on the call with you."
    NomineeArmState.DISARMED_MISSING_EMAIL ->
        "No email address on file — email is the only alert channel available today."
    NomineeArmState.DISARMED_NO_USER_CONSENT ->
        "Waiting for your consent — tap \"Give consent\" to review the exact message that would be sent."
    NomineeArmState.DISARMED_NOMINEE_NOT_ACCEPTED ->
        "Waiting for ${nominee.name.ifBlank { "them" }} to accept — they haven't confirmed they want to receive this alert."
    NomineeArmState.DISARMED_CONSENT_STALE ->
        "Your consent is more than 90 days old — please re-confirm it."
    NomineeArmState.ARMED ->
        "Armed — Garmerix may automatically email ${nominee.name.ifBlank { "this contact" }} to check in on $protectedUserName if a strong, specific scam signal is detected on a call."
}

/**
 * Integer division truncates at each unit. Examples: 59 s gives "just now", 90 min gives "1 hr
 * ago", 1439 min gives "23 hr ago" and 2880 min gives "2 d ago". A timestamp in the future gives
 * zero or negative minutes, which also reads "just now".
 */
private fun timeAgo(millis: Long, nowMillis: Long): String {
    // 60000 ms is one minute. The thresholds below are 60 minutes (one hour) and 1440 minutes (one
    // day).
    val minutes = (nowMillis - millis) / 60000
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        minutes < 1440 -> "${minutes / 60} hr ago"
        else -> "${minutes / 1440} d ago"
    }
}

/**
 * Renders one contact. The arm state is computed from the nominee and the screen's last-load time
 * and drives the badge colour, the reason text and which onboarding buttons appear. Edit and
 * Remove are always shown. The busy flag and status message come from the screen's per-id maps,
 * and every button only calls its callback.
 */
@Composable
private fun NomineeCard(
    nominee: Nominee,
    nowMillis: Long,
    /** The protected user's own name — used in the arm-state text. */
    protectedUserName: String,
    /** Last transient status message, if any. */
    statusMessage: String?,
    /** True while an action is in progress. */
    busy: Boolean,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    onGiveConsent: () -> Unit,
    onReconfirmConsent: () -> Unit,
    onSendInvite: () -> Unit,
    onCheckStatus: () -> Unit,
) {
    // The state is recomputed on each recomposition, but nowMillis changes only after a reload, so
    // a time-based transition shows up only after the next reload.
    val state = NomineeArming.computeArmState(nominee, nowMillis)
    // Only ARMED uses the pass colour. Every disarmed reason shares the medium-severity colour and
    // the "NOT ARMED" label, and the reason text below tells them apart.
    val stateColor = if (state == NomineeArmState.ARMED) GarmerixColors.statusPass
    else GarmerixColors.severityMedium

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            // Name + arming badge
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    nominee.name.ifBlank { "(no name)" },
                    color = GarmerixColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Box(
                    modifier = Modifier
                        .background(
                            stateColor.copy(alpha = 0.18f),
                            shape = RoundedCornerShape(8.dp),
                        )
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                ) {
                    Text(
                        if (state == NomineeArmState.ARMED) "ARMED" else "NOT ARMED",
                        color = stateColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                nominee.phoneE164.ifBlank { "No phone number" },
                color = GarmerixColors.textSecondary,
                fontSize = 12.sp,
            )
            Text(
                nominee.email.ifBlank { "No email address" },
                color = GarmerixColors.textSecondary,
                fontSize = 12.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                armReasonText(state, nominee, protectedUserName),
                color = GarmerixColors.textMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )

            // Inline onboarding actions, gated by the exclusive DISARMED_* arm states.
            when (state) {
                // Only three states get inline buttons. Missing phone, missing email and ARMED
                // fall to the else branch, so missing details are fixed through Edit.
                NomineeArmState.DISARMED_NO_USER_CONSENT -> {
                    Spacer(modifier = Modifier.height(10.dp))
                    Button(
                        onClick = onGiveConsent,
                        modifier = Modifier.fillMaxWidth().height(42.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = GarmerixColors.brandBlue),
                    ) {
                        Icon(Icons.Filled.ThumbUp, contentDescription = null)
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("Give consent", fontSize = 13.sp)
                    }
                }
                NomineeArmState.DISARMED_CONSENT_STALE -> {
                    Spacer(modifier = Modifier.height(10.dp))
                    Button(
                        onClick = onReconfirmConsent,
                        modifier = Modifier.fillMaxWidth().height(42.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = GarmerixColors.brandOrange),
                    ) {
                        Icon(Icons.Filled.Refresh, contentDescription = null)
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("Re-confirm consent (annual)", fontSize = 13.sp)
                    }
                }
                NomineeArmState.DISARMED_NOMINEE_NOT_ACCEPTED -> {
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Both invite and check buttons are disabled while this nominee's busy
                        // flag is set, so another request cannot be started from this card until
                        // the first one ends.
                        OutlinedButton(
                            onClick = onSendInvite,
                            enabled = !busy,
                            modifier = Modifier.weight(1f).height(40.dp),
                            shape = RoundedCornerShape(10.dp),
                        ) {
                            Icon(Icons.Filled.Send, contentDescription = null)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Send invite", fontSize = 12.sp)
                        }
                        OutlinedButton(
                            onClick = onCheckStatus,
                            enabled = !busy,
                            modifier = Modifier.weight(1f).height(40.dp),
                            shape = RoundedCornerShape(10.dp),
                        ) {
                            Icon(Icons.Filled.Refresh, contentDescription = null)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Check", fontSize = 12.sp)
                        }
                    }
                }
                else -> Unit
            }

            // Transient inline feedback.
            if (busy) {
                // The busy row takes precedence: while busy, any status message is hidden and
                // reappears once busy clears.
                Spacer(modifier = Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp,
                        color = GarmerixColors.brandBlue,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        "Working…",
                        color = GarmerixColors.textMuted,
                        fontSize = 11.sp,
                    )
                }
            } else if (statusMessage != null) {
                // Shown only when not busy and a message exists for this nominee's id.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    statusMessage,
                    color = GarmerixColors.textMuted,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                )
            }

            // Timestamps
            if (nominee.userConsentGivenAtMillis != null) {
                // The timestamp line appears only when consent exists, so an acceptance time is
                // not shown for a contact without consent. Example: consent 180 min ago and
                // acceptance 30 min ago give "Consent given 3 hr ago · <name> accepted 30 min
                // ago".
                Spacer(modifier = Modifier.height(8.dp))
                val consentAgo = timeAgo(nominee.userConsentGivenAtMillis, nowMillis)
                val reconfirmed = nominee.lastReconfirmedAtMillis
                    ?.let { " · re-confirmed ${timeAgo(it, nowMillis)}" } ?: ""
                val accepted = nominee.nomineeAcceptedAtMillis
                    ?.let { " · ${nominee.name} accepted ${timeAgo(it, nowMillis)}" } ?: ""
                Text(
                    "Consent given $consentAgo$reconfirmed$accepted",
                    color = GarmerixColors.textMuted,
                    fontSize = 10.sp,
                )
            }

            Spacer(modifier = Modifier.height(10.dp))
            Row {
                // Edit and Remove appear in every arm state. Edit reopens the form, and Remove
                // only sets the remove target so the confirmation dialog shows.
                TextButton(onClick = onEdit) {
                    Icon(Icons.Filled.Edit, contentDescription = null)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Edit", fontSize = 12.sp)
                }
                Spacer(modifier = Modifier.width(4.dp))
                TextButton(onClick = onRemove) {
                    Icon(
                        Icons.Filled.Delete,
                        contentDescription = null,
                        tint = GarmerixColors.statusStop,
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Remove", color = GarmerixColors.statusStop, fontSize = 12.sp)
                }
            }
        }
    }
}

// ── Field validation ────────────────────────────────────────────────────────

private fun validateName(name: String): String? = when {
    // The blank check runs first, so a whitespace-only name gets "Enter a name." rather than the
    // length message. "A" fails the length check and "Al" passes.
    name.isBlank() -> "Enter a name."
    name.trim().length < 2 -> "That name looks too short."
    else -> null
}

/**
 * Matching uses the trimmed text. Example: "98765 43210" passes, while "98765-43210" fails because
 * dashes are outside the allowed characters.
 */
private fun validatePhone(phone: String): String? = when {
    phone.isBlank() -> "Enter a phone number — required to recognise this person if they call you directly."
    !PHONE_REGEX.matches(phone.trim()) -> "Enter a valid phone number, e.g. +91 98765 43210."
    else -> null
}

private fun validateEmail(email: String): String? = when {
    email.isBlank() -> "Enter an email address — the only alert channel available today."
    !EMAIL_REGEX.matches(email.trim()) -> "Enter a valid email address."
    else -> null
}

/**
 * Validates the add/edit form in one pass. The three fields are trimmed, each is checked for
 * format and the phone and email for duplicates, every error state is written, and onSave gets the
 * trimmed values only when all three are clean. It reads and writes only the MutableState objects
 * it is given, so the dialog's own field and error states must be passed in this order.
 */
internal fun nomineeFormDialogTrySave(
    takenPhones: List<String>,
    takenEmails: List<String>,
    onSave: (String, String, String) -> Unit,
    nameField: MutableState<String>,
    phoneField: MutableState<String>,
    emailField: MutableState<String>,
    nameError: MutableState<String?>,
    phoneError: MutableState<String?>,
    emailError: MutableState<String?>,
) {
    // Trimmed once here, so the validators, the duplicate checks and onSave all see the same
    // strings. Surrounding spaces are never saved.
    val n = nameField.value.trim()
    val p = phoneField.value.trim()
    val e = emailField.value.trim()
    // Errors for all three fields are computed before any is shown, so one tap reports every
    // problem together. Phone duplicates are compared after both sides pass through
    // normalizePhoneForMatch, so two spellings of one number match only if that function maps them
    // to the same value.
    val nErr = validateName(n)
    // Inline duplicate check: flag a nominee phone/email already in use by another
    // contact once the format itself is valid.
    val pErr = validatePhone(p) ?: if (takenPhones.map { normalizePhoneForMatch(it) }.contains(normalizePhoneForMatch(p)))
        "This phone number is already used by another trusted contact." else null
    // A format error takes precedence. The duplicate check runs only for a well-formed address.
    val eFormat = validateEmail(e)
    val eErr = when {
        eFormat != null -> eFormat
        takenEmails.any { it.equals(e, ignoreCase = true) } ->
            "This email is already used by another trusted contact."
        else -> null
    }
    // All three error states are overwritten on every attempt, so errors fixed since the last tap
    // are cleared.
    nameError.value = nErr
    phoneError.value = pErr
    emailError.value = eErr
    // A single failing field blocks the save, and the form stays open with its errors shown.
    if (nErr == null && pErr == null && eErr == null) onSave(n, p, e)
}

@Composable
private fun FieldError(message: String) {
    // Shared red helper text shown under a field while its error state is non-null.
    Text(message, color = GarmerixColors.severityCritical, fontSize = 11.sp,
        lineHeight = 14.sp)
}

/**
 * Inline consent dialog. Asks for confirmation that the nominee has consented to be
 * notified; [onAccept] and [onDecline] hand the choice back to the caller.
 */
@Composable
private fun ConsentDialog(
    nomineeName: String,
    protectedUserName: String,
    /** True to show the re-confirm title and button text instead of the first-time ones. */
    isReconfirm: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Tapping outside the dialog counts as declining. The body text comes from
    // SosMessages.consentPrompt with the nominee and protected-user names, and isReconfirm changes
    // only the title and confirm label.
    AlertDialog(
        onDismissRequest = onDecline,
        title = {
            Text(
                if (isReconfirm) "Re-confirm consent for $nomineeName" else "Consent to notify $nomineeName",
            )
        },
        text = {
            Text(
                SosMessages.consentPrompt(nomineeName, protectedUserName),
                color = GarmerixColors.textPrimary,
                fontSize = 13.sp, lineHeight = 18.sp,
            )
        },
        confirmButton = {
            TextButton(onClick = onAccept) {
                // Accepting only calls onAccept. Any storing of the consent happens in the caller.
                Text(
                    if (isReconfirm) "Re-confirm and save" else "I have their consent",
                )
            }
        },
        dismissButton = { TextButton(onClick = onDecline) { Text("Cancel") } },
    )
}

/** Card that lets the user send a correction after an SOS alert was sent by mistake. */
@Composable
internal fun FalseAlarmCard(retracting: Boolean, canRetract: Boolean, onRetract: () -> Unit) {
    // Takes plain values and one callback, so the caller owns the retract logic and both flags.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                text = "FALSE ALARM?",
                color = GarmerixColors.textMuted,
                fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.0.sp,
            )
            Spacer(Modifier.height(6.dp))
            // canRetract picks between the two explanations, and the button below uses the same
            // flag.
            Text(
                text = if (canRetract) {
                    "If an SOS alert was just sent and you're actually fine, send an immediate correction to your trusted contacts. A retraction seconds later repairs most of the worry; staying silent does not."
                } else {
                    "No SOS alert has been sent yet, so there's nothing to retract."
                },
                color = GarmerixColors.textSecondary, fontSize = 12.sp, lineHeight = 16.sp,
            )
            Spacer(Modifier.height(10.dp))
            // The button is enabled only when a retract is possible and none is running. While
            // retracting, a small spinner takes the label's place.
            Button(
                onClick = onRetract,
                modifier = Modifier.fillMaxWidth().height(44.dp),
                enabled = canRetract && !retracting,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GarmerixColors.severityMedium),
            ) {
                if (retracting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp), strokeWidth = 2.dp,
                        color = GarmerixColors.textOnPrimary,
                    )
                } else {
                    Text("This was a false alarm", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * An exhaustive when over SosTriggerCondition with no else, so a new condition must get a label
 * here before the code compiles.
 */
internal fun triggerConditionLabel(condition: SosTriggerCondition): String = when (condition) {
    SosTriggerCondition.C1A_TELECOM_SIM_CODE_REQUESTED -> "SIM/telecom code + code request"
    SosTriggerCondition.C1B_SPOKEN_DIGITS_MATCH_LIVE_OTP -> "Spoke a live OTP aloud"
    SosTriggerCondition.C1C_ISOLATION_CLUSTER -> "Isolation-script cluster"
    SosTriggerCondition.C1D_OTP_ARRIVED_DURING_CALL_PLUS_ISOLATION -> "OTP during call + isolation"
}

/** Map an outcome to a human label + color for the evidence log. */
private fun outcomeLabelAndColor(outcome: SosEvidenceOutcome): Pair<String, Color> = when (outcome) {
    // The colour groups outcomes: the pass colour for outcomes the user resolved (cancelled,
    // snoozed, retracted), critical for an alert sent or one that could not go out for lack of an
    // armed contact, medium for blocks and failed sends, and muted for not triggered.
    SosEvidenceOutcome.NOT_TRIGGERED -> "Not triggered" to GarmerixColors.textMuted
    SosEvidenceOutcome.BLOCKED_BY_VETO -> "Blocked — safety check" to GarmerixColors.severityMedium
    SosEvidenceOutcome.BLOCKED_AWAITING_USER_WARNING ->
        "Blocked — waiting for warning" to GarmerixColors.severityMedium
    SosEvidenceOutcome.CANCELLED_BY_USER -> "Cancelled by you" to GarmerixColors.statusPass
    SosEvidenceOutcome.SNOOZED_BY_USER -> "Snoozed for this call" to GarmerixColors.statusPass
    SosEvidenceOutcome.BLOCKED_BY_RATE_LIMIT -> "Blocked — already sent this month" to GarmerixColors.severityMedium
    SosEvidenceOutcome.NO_ARMED_NOMINEE -> "Not sent — no armed contact" to GarmerixColors.severityCritical
    SosEvidenceOutcome.SENT -> "Sent" to GarmerixColors.severityCritical
    SosEvidenceOutcome.SEND_FAILED -> "Send failed — queued for retry" to GarmerixColors.severityMedium
    SosEvidenceOutcome.RETRACTED -> "Retracted (false alarm)" to GarmerixColors.statusPass
}

// Add or edit dialog for a trusted contact, with its name, phone and email fields,
// their error states and the save and dismiss buttons.
@Composable
private fun NomineeFormDialog(
    nominee: Nominee?,
    otherNomineePhones: List<String>,
    otherNomineeEmails: List<String>,
    onDismiss: () -> Unit,
    onSave: (name: String, phone: String, email: String) -> Unit,
) {
    // Keyed on the nominee id, so the fields are filled again when the dialog switches to a
    // different contact or between add (null key) and edit. For an add they start empty.
    val nameState = remember(nominee?.id) { mutableStateOf(nominee?.name ?: "") }
    var name by nameState
    val phoneState = remember(nominee?.id) { mutableStateOf(nominee?.phoneE164 ?: "") }
    var phone by phoneState
    val emailState = remember(nominee?.id) { mutableStateOf(nominee?.email ?: "") }
    var email by emailState
    // Error states are remembered without a key and start null. They are set only by the save
    // attempt and cleared as the user types.
    val nameErrorState = remember { mutableStateOf<String?>(null) }
    var nameError by nameErrorState
    val phoneErrorState = remember { mutableStateOf<String?>(null) }
    var phoneError by phoneErrorState
    val emailErrorState = remember { mutableStateOf<String?>(null) }
    var emailError by emailErrorState

    // Tapping outside or pressing Cancel calls onDismiss without saving. The save action receives
    // the same state objects, in the same order, as nomineeFormDialogTrySave's parameters.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Save runs only when all three validators return null, with the trimmed values.
            TextButton(onClick = NomineeSaveAction(
                otherNomineePhones, otherNomineeEmails, onSave,
                nameState, phoneState, emailState, nameErrorState, phoneErrorState, emailErrorState,
            )) { Text(if (nominee == null) "Add & request consent" else "Save changes (keep current consent)") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (nominee == null) "Add trusted contact" else "Edit ${nominee.name}") },
        text = {
            Column {
                // Typing clears only that field's error, so the red text goes as soon as the user
                // edits it and returns only if the next save fails again.
                OutlinedTextField(
                    value = name, onValueChange = { name = it; nameError = null },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Name") },
                    isError = nameError != null, singleLine = true,
                )
                nameError?.let { FieldError(it) }
                Spacer(Modifier.height(10.dp))
                // The phone keyboard type is only an input hint. Any text can still be entered,
                // and validation happens on save.
                OutlinedTextField(
                    value = phone, onValueChange = { phone = it; phoneError = null },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Phone") },
                    isError = phoneError != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                phoneError?.let { FieldError(it) }
                Spacer(Modifier.height(10.dp))
                // The email keyboard type is likewise only a hint. Format and duplicate checks run
                // on save.
                OutlinedTextField(
                    value = email, onValueChange = { email = it; emailError = null },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Email") },
                    isError = emailError != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                emailError?.let { FieldError(it) }
                Spacer(Modifier.height(10.dp))
                Text(
                    "Editing the phone, email or name of an existing contact clears their consent — you'll need to review and give consent again, per the spec's own re-confirm-on-any-change rule.",
                    fontSize = 11.sp, color = GarmerixColors.textMuted, lineHeight = 15.sp,
                )
            }
        },
    )
}

// Evidence card that lists the most recent SOS log entries, newest first, with a refresh button.
@Composable
internal fun EvidenceCard(entries: List<SosEvidenceEntry>, onRefresh: () -> Unit) {
    // Remembered so the formatter is built once per card instance. The pattern gives day,
    // abbreviated month, and 12-hour time with an AM/PM marker in the device's default locale.
    val formatter = remember { SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "EVIDENCE LOG",
                    color = GarmerixColors.textMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    modifier = Modifier.weight(1f),
                )
                // The icon button is sized to 28 dp with a 16 dp icon so it fits on the header
                // line beside the title.
                IconButton(onClick = onRefresh, modifier = Modifier.size(28.dp)) {
                    Icon(
                        Icons.Default.Refresh,
                        contentDescription = "Refresh evidence log",
                        tint = GarmerixColors.textMuted,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "Every time an SOS condition is even considered — sent, blocked, cancelled, " +
                    "or skipped — a record is kept here, on this device only, so you can see " +
                    "exactly why an alert did or didn't go out.",
                color = GarmerixColors.textMuted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
            Spacer(Modifier.height(10.dp))

            // An empty list shows one line of text instead of the entry column and the footer.
            if (entries.isEmpty()) {
                Text("No SOS activity recorded yet.", color = GarmerixColors.textMuted, fontSize = 12.sp)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // asReversed gives a reversed view without copying, and take(15) keeps the
                    // first 15 of that view, which are the last 15 entries in stored order. With
                    // 40 entries, stored entries 40 down to 26 are shown.
                    entries.asReversed().take(15).forEach { entry ->
                        val (label, labelColor) = outcomeLabelAndColor(entry.outcome)
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(GarmerixColors.surfaceElevated, RoundedCornerShape(10.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .background(labelColor.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                                        .padding(horizontal = 8.dp, vertical = 3.dp),
                                ) {
                                    Text(label, color = labelColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                }
                                Spacer(Modifier.width(8.dp))
                                // Formatting is wrapped in runCatching, so any exception from
                                // formatting a timestamp shows a dash instead of failing the whole
                                // card.
                                Text(
                                    runCatching { formatter.format(Date(entry.firedAtMillis)) }.getOrDefault("—"),
                                    color = GarmerixColors.textMuted,
                                    fontSize = 11.sp,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // The matched and blocked lines are each drawn only when their list is
                            // non-empty. Each list is joined with ", " through the
                            // TriggerConditionLabel or VetoName transform.
                            if (entry.matchedConditions.isNotEmpty()) {
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    "Matched: ${entry.matchedConditions.joinToString(", ", transform = TriggerConditionLabel)}",
                                    color = GarmerixColors.textSecondary,
                                    fontSize = 11.sp,
                                    lineHeight = 15.sp,
                                )
                            }
                            if (entry.blockedByVetoes.isNotEmpty()) {
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    "Blocked by: ${entry.blockedByVetoes.joinToString(", ", transform = VetoName)}",
                                    color = GarmerixColors.textSecondary,
                                    fontSize = 11.sp,
                                    lineHeight = 15.sp,
                                )
                            }
                            // A blank note, including one that is only whitespace, shows no extra
                            // line.
                            if (entry.note.isNotBlank()) {
                                Spacer(Modifier.height(2.dp))
                                Text(entry.note, color = GarmerixColors.textMuted, fontSize = 11.sp, lineHeight = 15.sp)
                            }
                        }
                    }
                    // The footer appears only above 15 entries. Example: with 40 stored it reads
                    // "Showing the 15 most recent of 40 entries."
                    if (entries.size > 15) {
                        Text(
                            "Showing the 15 most recent of ${entries.size} entries.",
                            color = GarmerixColors.textMuted,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SosDisclaimerCard() {
    // A static footer: an icon beside a paragraph about when alerts can be delivered, followed by
    // a single credit line. It has no state or callbacks.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Icon(
                Icons.Filled.CheckCircle,
                null,
                Modifier.size(14.dp),
                tint = GarmerixColors.textMuted,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "Detection itself runs fully on-device and needs no connection. " +
                    "Sending the alert email does need one — if the phone has no signal " +
                    "or data at the moment an SOS fires, it cannot leave the device until " +
                    "connectivity returns. This is never a guarantee, only a best effort with retry.",
                color = GarmerixColors.textMuted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Example Company · DPIIT Recognized Startup",
            color = GarmerixColors.textMuted,
            fontSize = 11.sp,
        )
    }
}

// State setters used as callbacks by the SOS screen and its nominee form dialog.
private fun setNomineeField1(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun setNomineeField2(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun setNomineeField3(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun setNomineeField4(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun setNomineeField5(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun setNomineeField6(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun setConsentTarget(state: androidx.compose.runtime.MutableState<ConsentTarget>, t: ConsentTarget) { state.value = t }
private fun setEditingNominee(state: androidx.compose.runtime.MutableState<Nominee>, n: Nominee) { state.value = n }
private fun setSelectedNominee(state: androidx.compose.runtime.MutableState<Nominee?>, n: Nominee?) { state.value = n }
private fun setStringState(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun setOtherStringState(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
/**
 * Each list setter replaces the whole list reference rather than changing contents, so Compose
 * sees a new value and recomposes its readers. reload uses these three setters for the nominee,
 * evidence and alert id lists.
 */
private fun setNomineeListState(state: androidx.compose.runtime.MutableState<List<Nominee>>,
    list: List<Nominee>) { state.value = list }
private fun setEvidenceListState(
    state: androidx.compose.runtime.MutableState<List<SosEvidenceEntry>>,
    list: List<SosEvidenceEntry>,
) { state.value = list }
private fun setStringListState(state: androidx.compose.runtime.MutableState<List<String>>,
    list: List<String>) { state.value = list }
