/*
 * Renders the report at one index as a card, building its delete callback from the context and
 * that report.
 */
package ai.garmerix.guardian.callanalysis

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// List item showing one stored call report.
@Composable
fun LazyItemScope.StoredCallItem(
    items: List<StoredCallReport>,
    context: Context,
    index: Int
) {
    // An index outside the list throws here.
    val report = items[index]
    CallReportCard(
        report = report,
        onDelete = OpenCallReportAction(context, report)
    )
}
