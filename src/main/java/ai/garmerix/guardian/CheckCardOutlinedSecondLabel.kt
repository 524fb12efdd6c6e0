/*
 * Bold 13sp label for a card's second outlined button, with the same styling as the other card
 * labels. It can only be called within a RowScope, such as button content.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.model.CheckAction

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.CheckCardOutlinedSecondLabel(action: CheckAction) {
    Text(action.label, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
