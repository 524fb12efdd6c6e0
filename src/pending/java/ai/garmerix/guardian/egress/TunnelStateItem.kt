package ai.garmerix.guardian.egress

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One lazy-list item whose content switches on the tunnel state. It holds State objects, so each
 * value read in invoke makes this item recompose when that state changes.
 */
internal class TunnelStateItem(
    private val onStartRequested: () -> Unit,
    private val tunnelState: State<TunnelState>,
    private val onStopRequested: () -> Unit,
    private val observed: State<List<ObservedFlow>>,
    private val blockedQueryCount: State<Int>,
    private val lastError: State<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        when (tunnelState.value) {
            TunnelState.STOPPED -> {
                Button(
                    onClick = onStartRequested,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = GarmerixColors.brandBlue,
                    ),
                ) { StartButtonLabel() }
            }
            TunnelState.STARTING -> {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
                ) { StartingCardContent() }
            }
            TunnelState.RUNNING -> {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The observed flows and blocked count are read only while running, so in
                    // other states their changes do not recompose this item.
                    StatsRow(
                        observed = observed.value,
                        blockedQueryCount = blockedQueryCount.value,
                    )
                    OutlinedButton(
                        onClick = onStopRequested,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = GarmerixColors.severityCritical,
                        ),
                    ) { StopButtonLabel() }
                }
            }
            TunnelState.ERROR -> {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
                    ) { ErrorCardContent(lastError = lastError) }
                    // Retry calls the same onStartRequested callback as the Start button in the
                    // stopped state.
                    Button(
                        onClick = onStartRequested,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = GarmerixColors.brandBlue,
                        ),
                    ) { RetryButtonLabel() }
                }
            }
        }
    }
}
