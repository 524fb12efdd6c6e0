/*
 * Shows the recorded load error as an ErrorBanner in a lazy list and wires its retry to a
 * ReloadOnRetry built from the same scope, context and screen states. Nothing is cached here, so
 * each recomposition reads the error afresh.
 */
package ai.garmerix.guardian.sos

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// The ErrorBanner list item showing the recorded load error; its retry
// re-loads the screen data.
internal class ErrorBannerItem(
    private val loadError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val nominees: MutableState<List<Nominee>>,
    private val evidence: MutableState<List<SosEvidenceEntry>>,
    private val recentAlertIds: MutableState<List<String>>,
    private val nowMillis: MutableState<Long>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The !! means this item may only be emitted while loadError is non-null; a null value
        // throws during composition.
        val msg = loadError.value!!
        ErrorBanner(
            message = msg,
            onRetry = ReloadOnRetry(
                scope, loading, loadError, context, nominees, evidence,
                recentAlertIds, nowMillis,
            ),
        )
    }
}
