/*
 * Places the ASR model settings card in a lazy list. The card gets the selected model id and the
 * last performance snapshot from State, plus a callback that saves a new choice through
 * SetAsrModelAction.
 */
package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.callanalysis.asr.AsrPerfSnapshot

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State


@Composable
internal fun LazyItemScope.AsrModelItem(
    context: Context,
    selectedAsrModelId: State<String>,
    lastAsrPerf: State<AsrPerfSnapshot?>
) {
    // The snapshot may be null, and it is passed to the card unchanged.
    AsrModelSettingCard(
        context = context,
        selectedModelId = selectedAsrModelId.value,
        lastPerf = lastAsrPerf.value,
        onSelect = SetAsrModelAction(context)
    )
}
