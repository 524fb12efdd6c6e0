/*
 * Wraps the shared reload call as a no-argument callback by holding the coroutine scope, context
 * and every screen state that reload needs.
 */
package ai.garmerix.guardian.sos

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// The ErrorBanner retry tap: re-loads the screen data.
internal class ReloadOnRetry(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val context: Context,
    private val nominees: MutableState<List<Nominee>>,
    private val evidence: MutableState<List<SosEvidenceEntry>>,
    private val recentAlertIds: MutableState<List<String>>,
    private val nowMillis: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // reload is called from a non-suspend function, so invoke returns as soon as reload
        // returns; the scope is passed on for any work it starts.
        reload(
            scope, loading, loadError, context, nominees,
            evidence, recentAlertIds, nowMillis,
        )
    }
}
