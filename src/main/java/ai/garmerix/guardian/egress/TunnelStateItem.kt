/*
 * Renders the network monitor's start and stop control by choosing one layout for each tunnel
 * state and wiring the caller's onStart and onStop callbacks to its buttons. TunnelControlCard
 * holds the branching and the button styling, while the small composables below supply each
 * branch's label, progress row or error text. Only the ERROR branch reads lastError, and
 * ErrorCardContent falls back to a fixed sentence when it is null. The STARTING branch shows no
 * button, so neither callback can be tapped until the caller moves the state on.
 */
package ai.garmerix.guardian.egress

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The control card of the screen's lazy item; its content switches on the tunnel state. The stats
 * row that sits beside it while running is placed by the screen.
 */
@Composable
internal fun TunnelControlCard(
    tunnelState: TunnelState,
    onStart: () -> Unit,
    onStop: () -> Unit,
    lastError: String?,
) {
        // The composable holds no state of its own. A change of tunnelState from the caller
        // recomposes straight into the matching branch.
        when (tunnelState) {
            // A tap only calls onStart. Moving to STARTING is left to whoever owns tunnelState.
            TunnelState.STOPPED -> {
                Button(
                    onClick = onStart,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = GarmerixColors.brandBlue,
                    ),
                ) { StartButtonLabel() }
            }
            // This branch is a read-only card with a spinner and no button, so no tap can reach
            // onStart or onStop while the tunnel is coming up.
            TunnelState.STARTING -> {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
                ) { StartingCardContent() }
            }
            // Only the stop action is offered here. Its outlined style and critical colour set it
            // apart from the filled Start and Retry buttons.
            TunnelState.RUNNING -> {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(
                        onClick = onStop,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = GarmerixColors.severityCritical,
                        ),
                    ) { StopButtonLabel() }
                }
            }
            // The message card sits 10dp above the retry button. That button copies the Start
            // button's 52dp height, 14dp corners and brand colour.
            TunnelState.ERROR -> {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
                    ) { ErrorCardContent(lastError = lastError) }
                    // Retry calls the same onStart callback as the Start button in the
                    // stopped state.
                    Button(
                        onClick = onStart,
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

@Composable
internal fun StartButtonLabel() {
    Text("Start network monitor", fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun StartingCardContent() {
    // The spinner and its label sit on one vertically centred row. The 18dp padding matches the
    // error card's inner padding.
    Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
        // A small 20dp spinner with a 2dp stroke, so it sits inline beside the 14sp label.
        CircularProgressIndicator(Modifier.size(20.dp), color = GarmerixColors.brandBlue, strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text("Starting the network monitor…", color = GarmerixColors.textSecondary, fontSize = 14.sp)
    }
}

/**
 * The Stop label is 14sp, a step below the 15sp used by the Start and Retry labels.
 */
@Composable
internal fun StopButtonLabel() {
    Text("Stop network monitor", fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun ErrorCardContent(lastError: String?) {
    Column(Modifier.fillMaxWidth().padding(18.dp)) {
        // A small bold heading, letter-spaced by 1.2sp and drawn in the critical colour to mark
        // the failure.
        Text(
            text = "MONITOR STOPPED",
            color = GarmerixColors.severityCritical,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
        )
        Spacer(Modifier.height(8.dp))
        // A non-null lastError is shown as given, and null falls back to the generic sentence. The
        // 20sp line height spaces out long messages that wrap.
        Text(
            text = lastError ?: "The network monitor stopped unexpectedly.",
            color = GarmerixColors.textSecondary,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }
}

/**
 * The label is sized like the Start label, since both sit on identical 52dp filled buttons.
 */
@Composable
internal fun RetryButtonLabel() {
    Text("Try again", fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
