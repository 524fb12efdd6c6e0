package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Round in-call / chat-header control. Takes either a vector [icon] or a drawable [iconRes]; when
 * [selected] its background takes [selectedTint]. A disabled button is drawn faded and ignores taps.
 * A drawable is plain placeholder art, so its button shows the word of its [description] beneath.
 */
@Composable
fun ControlButton(
    icon: ImageVector? = null,
    @DrawableRes iconRes: Int? = null,
    description: String,
    selected: Boolean,
    selectedTint: Color,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val tint = when {
        !enabled -> GarmerixColors.textMuted.copy(alpha = 0.5f)
        selected -> Color.White
        else -> GarmerixColors.textPrimary
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(if (selected && enabled) selectedTint else GarmerixColors.surfaceElevated, CircleShape)
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            if (icon != null) {
                Icon(imageVector = icon, contentDescription = description, tint = tint, modifier = Modifier.size(22.dp))
            } else if (iconRes != null) {
                Icon(painter = painterResource(iconRes), contentDescription = description, tint = tint, modifier = Modifier.size(22.dp))
            }
        }
        if (iconRes != null) {
            Text(description.substringBefore(" —"), color = if (enabled) GarmerixColors.textSecondary else GarmerixColors.textMuted, fontSize = 11.sp)
        }
    }
}
