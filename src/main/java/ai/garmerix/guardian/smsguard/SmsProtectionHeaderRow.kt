/*
 * Lazy-list header item with a muted, bold, letter-spaced title on the left and a Clear all button
 * on the right. The button clears nothing itself. It only sets the shared confirmClearAll flag to
 * true. ClearAllAction then clears the entries and resets the flag, or ClearAllDismissAction
 * resets it alone.
 */
package ai.garmerix.guardian.smsguard

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class SmsProtectionHeaderRow(
    private val confirmClearAll: MutableState<Boolean>,
) {
  @Composable
  fun invoke(item: LazyItemScope) {
    // Section title with a button that asks for confirmation before clearing all entries
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text("FLAGGED MESSAGES", color = GarmerixColors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
      // remember keeps one action instance across recompositions, so a new click handler is not
      // allocated each time the row recomposes.
      TextButton(onClick = remember { ConfirmClearAllOpenAction(confirmClearAll) }) {
        Text("Clear all")
      }
    }
  }
}
