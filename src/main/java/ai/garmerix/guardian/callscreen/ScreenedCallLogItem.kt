package ai.garmerix.guardian.callscreen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** LazyColumn item for the screened-call log card. */
@Composable
internal fun ScreenedCallLogItem(
    screenedLogState: State<List<ScreenedCallEntry>>,
) {
    // Reading the state inside the item makes the card recompose whenever the log list
    // changes.
    val entries = screenedLogState.value
    ScreenedCallLogCard(entries)
}
