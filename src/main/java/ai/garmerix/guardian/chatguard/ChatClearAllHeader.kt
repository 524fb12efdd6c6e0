/*
 * Draws the heading row above the flagged chat list, with a muted bold caption on the left and a
 * "Clear all" button on the right. The button only sets the shared confirmClearAll flag to true
 * and never clears anything itself.
 */
package ai.garmerix.guardian.chatguard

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

private class ChatClearAllHeader(
    private val confirmClearAll: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.invoke() {
        // SpaceBetween with full width pushes the caption to the start and the button to the far
        // end, whatever the text widths.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "FLAGGED CHAT MESSAGES",
                color = GarmerixColors.textMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp
            )
            TextButton(
                onClick = remember { { confirmClearAll.value = true } },
                content = { Text("Clear all") }
            )
        }
    }
}
