package ai.garmerix.guardian.sos

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Stamps the consent timestamp and persists on IO: a reconfirm stamps
// `lastReconfirmedAtMillis`, otherwise `userConsentGivenAtMillis` is stamped; then
// clears the consent target and re-loads. `now` is captured when run.
internal class ConsentUpdateRoutine(
    private val target: ConsentTarget,
    private val context: Context,
    private val consentTarget: MutableState<ConsentTarget?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val nominees: MutableState<List<Nominee>>,
    private val evidence: MutableState<List<SosEvidenceEntry>>,
    private val recentAlertIds: MutableState<List<String>>,
    private val nowMillis: MutableState<Long>,
) {
    suspend fun run() {
        // Taken before the IO write, so the stamp marks when run started, not when the write
        // finished.
        val now = System.currentTimeMillis()
        // copy changes only the one timestamp; the other keeps its value from target.nominee.
        val nominee = if (target.isReconfirm) {
            // Reconfirm stamps lastReconfirmedAtMillis.
            target.nominee.copy(
                lastReconfirmedAtMillis = now,
            )
        } else {
            // First consent stamps userConsentGivenAtMillis.
            target.nominee.copy(
                userConsentGivenAtMillis = now,
            )
        }
        withContext(Dispatchers.IO) {
            UpsertNomineeOnIo(context, nominee).run()
        }
        // Reached only after the upsert returns; if it throws, consentTarget stays set and reload
        // is skipped.
        consentTarget.value = null
        reload(
            scope, loading, loadError, context, nominees,
            evidence, recentAlertIds, nowMillis,
        )
    }
}
