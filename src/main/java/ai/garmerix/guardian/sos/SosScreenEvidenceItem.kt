/*
 * Builds the lazy-list item for the SOS screen's evidence card. The returned lambda reads
 * evidence.value while composing, so the card shows the list held at that moment. The card's
 * callback calls reload with the same scope, context and state holders, so a reload can write into
 * the state this screen reads.
 */
package ai.garmerix.guardian.sos

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Evidence item of the SOS screen list; the card's action reloads the screen state. */
internal fun sosScreenEvidenceItem(
    evidence: MutableState<List<SosEvidenceEntry>>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    context: Context,
    nominees: MutableState<List<Nominee>>,
    recentAlertIds: MutableState<List<String>>,
    nowMillis: MutableState<Long>,
): @Composable LazyItemScope.() -> Unit = {
    EvidenceCard(
        evidence.value,
        {
            // Named arguments tie each state holder to its parameter by name, so the order here
            // need not match reload's declared parameter order.
            reload(
                scope = scope,
                loading = loading,
                loadError = loadError,
                context = context,
                nominees = nominees,
                evidence = evidence,
                recentAlertIds = recentAlertIds,
                nowMillis = nowMillis,
            )
        },
    )
}
