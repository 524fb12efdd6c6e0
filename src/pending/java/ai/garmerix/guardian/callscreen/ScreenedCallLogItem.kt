package ai.garmerix.guardian.callscreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** LazyColumn item lambda for the screened-call log card. */
internal class ScreenedCallLogItem(
    private val screenedLogState: State<List<ScreenedCallEntry>>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Reading the state inside the item makes the card recompose whenever the log list
        // changes.
        val entries = screenedLogState.value
        ScreenedCallLogCard(entries)
    }
}
