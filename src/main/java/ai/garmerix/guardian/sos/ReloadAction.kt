/*
 * Wraps the shared reload call as a no-argument function, so it can be passed wherever a () ->
 * Unit is expected. It holds the screen's scope and state holders for that call.
 */
package ai.garmerix.guardian.sos

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Reloads the SOS screen's nominees, evidence and recent alerts.
 */
class ReloadAction(private val scope: CoroutineScope, private val loading: MutableState<Boolean>, private val loadError: MutableState<String?>, private val context: Context, private val nominees: MutableState<List<Nominee>>, private val evidence: MutableState<List<SosEvidenceEntry>>, private val recentAlertIds: MutableState<List<String>>, private val nowMillis: MutableState<Long>) : Function0<Unit> {

    override operator fun invoke() {
        // Each call forwards the same captured state objects.
        reload(scope, loading, loadError, context, nominees, evidence, recentAlertIds, nowMillis)
    }

}
