/*
 * Places the mic probe diagnostic toggle card in a lazy list. The card shows the flag from State
 * and saves each change through CallAnalysisRepository.
 */
package ai.garmerix.guardian.callanalysis

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State


@Composable
internal fun LazyItemScope.MicProbeDiagnosticItem(
    micProbeDiagnosticEnabled: State<Boolean>,
    context: Context
) {
    MicProbeDiagnosticSettingCard(
        enabled = micProbeDiagnosticEnabled.value,
        onChange = SetMicProbeDiagnosticAction(context)
    )
}
