package ai.garmerix.guardian.callanalysis

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Suppress("FunctionName")
internal class MicProbeDiagnosticItem(
    private val micProbeDiagnosticEnabled: State<Boolean>,
    private val context: Context
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun LazyItemScope.invoke() {
        // Enabled is read during composition, so the card follows stored changes; onChange only
        // writes.
        MicProbeDiagnosticSettingCard(
            enabled = micProbeDiagnosticEnabled.value,
            onChange = SetMicProbeDiagnosticAction(context)
        )
    }
}
