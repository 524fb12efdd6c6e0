/*
 * Draws the manual steps of a check as a numbered list on a rounded, elevated panel, taking the
 * steps from the check's first manual-tier action.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.model.ActionTier
import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Returns a lambda instead of drawing, so the caller can pass it as AnimatedVisibility content.
 */
internal fun manualStepsContent(
    check: CheckResult,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .background(GarmerixColors.surfaceElevated, RoundedCornerShape(12.dp))
            .padding(14.dp),
    ) {
        // Only the first MANUAL-tier action is used, and any later ones are ignored.
        val action = check.actions.firstOrNull { it.tier == ActionTier.MANUAL }
        // If there is no manual action or its steps are null, orEmpty gives an empty list and the
        // panel shows no lines.
        for ((i, step) in action?.manualSteps.orEmpty().withIndex()) {
            // Numbers start at 1, so index 0 with step "Open settings" shows "1. Open settings".
            Text(
                text = "${i + 1}. $step",
                color = GarmerixColors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }
    }
}
