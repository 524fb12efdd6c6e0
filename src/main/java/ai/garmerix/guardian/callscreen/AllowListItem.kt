/*
 * Renders the allow-list card by reading the saved list and the draft number from state and
 * passing them to NumberListCard, with callbacks that write changes through
 * CallScreeningRepository. Adding skips blank input, and removing passes the chosen entry straight
 * through.
 */
package ai.garmerix.guardian.callscreen

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** LazyColumn item for the allow-list card. */
@Composable
internal fun AllowListItem(
    allowListState: State<List<String>>,
    newAllowNumberState: MutableState<String>,
    context: Context,
) {
    // Reading .value during composition makes this item recompose whenever the list state changes.
    val allowList = allowListState.value
    val newAllowNumber = newAllowNumberState.value
    NumberListCard(
        title = "ALLOW LIST",
        explanation = "Calls from a number below always ring normally with no warning, " +
            "even if a structural signal would otherwise flag it — use this for numbers " +
            "you already know and trust.",
        entries = allowList,
        newEntry = newAllowNumber,
        onNewEntryChange = remember { { value: String -> newAllowNumberState.value = value } },
        onAdd = {
            // Read the current field value at click time, not the composed snapshot.
            if (newAllowNumberState.value.isNotBlank()) {
                CallScreeningRepository.addToAllowList(context, newAllowNumberState.value)
                // The field is cleared only after the add call, so the repository receives the
                // typed number and the text field then recomposes empty.
                newAllowNumberState.value = ""
            }
        },
        onRemove = { CallScreeningRepository.removeFromAllowList(context, it) },
        emptyText = "No allowed numbers.",
    )
}
