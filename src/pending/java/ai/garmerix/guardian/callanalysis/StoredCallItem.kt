package ai.garmerix.guardian.callanalysis

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// List item showing one stored call report.
class StoredCallItem(
    private val items: List<StoredCallReport>,
    private val context: Context
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index comes from the list host and must be valid for items, else this throws.
        val report = items[index]
        CallReportCard(
            report = report,
            onDelete = OpenCallReportAction(context, report)
        )
    }
}
