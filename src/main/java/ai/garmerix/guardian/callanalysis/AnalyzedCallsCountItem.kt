/*
 * Shows a small muted line in a lazy list giving how many calls have been analysed on this device.
 */
package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.ui.theme.GarmerixColors

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp


@Composable
internal fun LazyItemScope.AnalyzedCallsCountItem(
    analyzedCallsCount: State<Int>
) {
    // Reading the State value here redraws the text when the count changes. The wording stays
    // "call(s)" for any count, including zero.
    Text(
        text = "${analyzedCallsCount.value} call(s) analysed on this device.",
        color = GarmerixColors.textMuted,
        fontSize = 12.sp
    )
}
