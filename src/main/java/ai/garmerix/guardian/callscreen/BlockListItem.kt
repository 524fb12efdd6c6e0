/*
 * Renders the block-list card from the saved list and the draft-number state, passing both to
 * NumberListCard with callbacks that update CallScreeningRepository. Adding reads the draft at
 * click time, ignores blank or whitespace-only input, stores the number and then clears the field.
 * Removing forwards the selected entry.
 */
package ai.garmerix.guardian.callscreen

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** LazyColumn item for the block-list card. */
@Composable
internal fun BlockListItem(
    blockListState: State<List<String>>,
    newBlockNumberState: MutableState<String>,
    context: Context,
) {
    // Reading both states here subscribes this composable, so adding or removing a number redraws
    // the card.
    val blockList = blockListState.value
    val newBlockNumber = newBlockNumberState.value
    NumberListCard(
        title = "BLOCK LIST",
        explanation = "Calls from a number below are rejected automatically, before " +
            "the phone rings — Android lets the app holding the screening role do this " +
            "only for the role holder. This is a manual list you maintain here; the app " +
            "does not read your phone contacts.",
        entries = blockList,
        newEntry = newBlockNumber,
        onNewEntryChange = remember { { value: String -> newBlockNumberState.value = value } },
        onAdd = {
            // Read the current field value at click time, not the composed snapshot.
            if (newBlockNumberState.value.isNotBlank()) {
                CallScreeningRepository.addToBlockList(context, newBlockNumberState.value)
                // Resetting after storing keeps the entered value available to the repository
                // call.
                newBlockNumberState.value = ""
            }
        },
        onRemove = { CallScreeningRepository.removeFromBlockList(context, it) },
        emptyText = "No blocked numbers — nothing is being auto-rejected.",
    )
}
