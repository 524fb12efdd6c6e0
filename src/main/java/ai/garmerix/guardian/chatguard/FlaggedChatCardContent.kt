/*
 * Lays out the expanded body of a flagged chat card, from top to bottom: one explanation block per
 * matched category, an optional list of extracted details, optional sextortion guidance, a fixed
 * disclaimer, and a delete button. The button does not delete anything. It only sets the shared
 * confirmDeleteState to true, and whatever observes that state decides what happens next.
 */
package ai.garmerix.guardian.chatguard

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Collapsible contents of one FlaggedChatCard. */
@Composable
internal fun AnimatedVisibilityScope.FlaggedChatCardContent(
    message: FlaggedChatMessage,
    hasSextortion: Boolean,
    confirmDeleteState: MutableState<Boolean>
) {
    // No top padding is applied, so the content sits directly under whatever is drawn above it.
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
        // Every category block, including the last one, is followed by a 12dp gap.
        message.categories.forEach { evidence ->
            CategoryExplanationBlock(evidence)
            Spacer(Modifier.height(12.dp))
        }

        // Extracted entities, if any.
        if (message.entities.isNotEmpty()) {
            // The header and list appear only when at least one entity exists, so a message with
            // none shows no empty section.
            Text(
                "EXTRACTED DETAILS",
                color = GarmerixColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.height(6.dp))
            message.entities.forEach { entity ->
                Text(
                    "${entity.type.replace('_', ' ').lowercase(Locale.getDefault())}: ${entity.text}",
                    color = GarmerixColors.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 3.dp)
                )
            }
            Spacer(Modifier.height(10.dp))
        }

        // Whether to show the guidance is decided by the caller through hasSextortion, not from
        // the message's categories here.
        if (hasSextortion) {
            SextortionGuidanceCard()
            Spacer(Modifier.height(10.dp))
        }

        // Disclaimer: the sender name is whatever the app reported, and nothing is acted on automatically.
        Text(
            "The sender name shown is whatever display name/number the app itself reported — it can be spoofed or " +
                "a saved contact name that no longer matches who is actually messaging. Garmerix.AI never auto-deletes, " +
                "auto-replies, or auto-blocks a chat; you decide what to do with it.",
            color = GarmerixColors.textMuted,
            fontSize = 11.sp,
            lineHeight = 15.sp
        )
        // In the button below, remember with no keys keeps one onClick lambda across
        // recompositions. That lambda writes to the confirmDeleteState captured at first
        // composition.
        Spacer(Modifier.height(10.dp))

        // Opens the delete confirmation.
        OutlinedButton(
            onClick = remember { { confirmDeleteState.value = true } },
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = GarmerixColors.severityCritical)
        ) { Text("Delete this copy") }
    }
}
