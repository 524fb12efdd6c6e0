package ai.garmerix.guardian.cameralock

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Label of the advanced card's toggle button: "Hide" while expanded, "Show" otherwise. */
@Composable
internal fun RowScope.AdvancedRndCardTextLambda(expanded: Boolean) {
    // Stateless: the text follows the expanded flag passed in, so the caller must recompose to
    // change it.
    Text(
        text = if (expanded) "Hide" else "Show",
        color = GarmerixColors.brandBlue,
        fontSize = 12.sp,
    )
}
