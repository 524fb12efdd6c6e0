package ai.garmerix.guardian.sos

import ai.garmerix.guardian.ui.theme.GarmerixColors
import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContactEmergency
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "SosScreen"

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readLoadError(state: MutableState<String?>): String? = state.value

private fun readNominees(state: MutableState<List<Nominee>>): List<Nominee> = state.value

internal fun readEvidence(state: MutableState<List<SosEvidenceEntry>>): List<SosEvidenceEntry> = state.value

internal fun readRecentAlertIds(state: MutableState<List<String>>): List<String> = state.value

internal fun readNowMillis(state: MutableState<Long>): Long = state.value

private fun setNowMillis(state: MutableState<Long>, value: Long) { state.value = value }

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
    scope.launch {
        setLoading(loading, true)
        // A stale error is cleared before each attempt, so a retry that succeeds leaves no old
        // message behind.
        setLoadError(loadError, null)
        runCatching {
            // All three reads share one IO block inside runCatching, so an exception from any of
            // them skips every setter and the earlier lists stay on screen.
            withContext(Dispatchers.IO) {
                val nomineeList = SosNomineeRepository.list(context)
                // Only evidence inside DEFAULT_WINDOW_MS is fetched, not the full history.
                val evidenceList = SosEvidenceRepository.recent(context, SosEvidenceRepository.DEFAULT_WINDOW_MS)
                val recentAlerts = SosEvidenceRepository.recentAlerts()
                Triple(nomineeList, evidenceList, recentAlerts)
            }
        }.onSuccess { (nomineeList, evidenceList, recentAlerts) ->
            setNominees(nominees, nomineeList)
            setEvidence(evidence, evidenceList)
            setRecentAlertIds(recentAlertIds, recentAlerts)
            // The clock is stamped only after a successful load, so anything measured against
            // nowMillis is relative to when this data arrived.
            setNowMillis(nowMillis, System.currentTimeMillis())
            // Loading is reset in both branches; dropping either one leaves the screen loading
            // forever after that outcome.
            setLoading(loading, false)
        }.onFailure { e ->
            Log.w(TAG, "[SOS] failed to load nominees/evidence", e)
            // When the exception has no message, the text ends in "Unknown error." rather than
            // "null".
            setLoadError(loadError, "Could not load your trusted-contact data. ${e.message ?: "Unknown error."}")
            setLoading(loading, false)
        }
    }
}

/** Title row and explanation of what trusted contacts are for. */
@Composable
internal fun SosHeaderCard() {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because it is decorative; the title beside it
            // gives the meaning.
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
        // This copy promises at most 2 contacts and per-contact consent given in advance.
        Text(
            "If Garmerix Guardian detects strong, specific evidence you're being scammed on a live call, it can automatically email up to 2 people you choose, asking them to check in with you. Nothing is sent without your explicit consent, given per contact, in advance \u2014 never a default-on setting.",
            color = GarmerixColors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}
