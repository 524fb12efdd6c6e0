/*
 * Builds the body of a check card as a composable lambda with an AnimatedVisibilityScope receiver.
 * The body shows the check's explanation, then one button per action chosen by its tier, then a
 * collapsible manual-steps panel, then the check's sub-items. Fix-now and open-settings clicks go
 * straight to the caller's callbacks, which are also handed to every sub-item row. Manual actions
 * only flip the caller-owned showManualSteps state, and that state drives the panel.
 */
package ai.garmerix.guardian

import ai.garmerix.guardian.model.ActionTier
import ai.garmerix.guardian.model.CheckAction
import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Returns a lambda instead of drawing directly, so the caller can pass it as content to its own
 * AnimatedVisibility. The manual panel's open or closed state lives in the caller's MutableState,
 * not inside this body.
 */
internal fun CheckCardBody(
    check: CheckResult,
    onFixNow: (CheckAction) -> Unit,
    onOpenSettings: (CheckAction) -> Unit,
    showManualSteps: MutableState<Boolean>,
): @Composable AnimatedVisibilityScope.() -> Unit = {
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            Text(
                check.explanation,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                color = GarmerixColors.textSecondary,
            )
            // Actions and the manual-steps panel share this block, so when a check has no actions
            // the panel is never shown, even if showManualSteps is true.
            if (check.actions.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each action becomes at most one button, chosen by tier. FIX_NOW gets a
                    // filled button in the critical color. The two outlined tiers differ only in
                    // color and label composable. Any other tier renders nothing and takes no
                    // space in the row.
                    check.actions.forEach { action ->
                        when (action.tier) {
                            ActionTier.FIX_NOW -> Button(
                                onClick = { onFixNow(action) },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = GarmerixColors.severityCritical
                                ),
                                shape = RoundedCornerShape(10.dp),
                            ) { CheckCardFilledLabel(action) }

                            ActionTier.OPEN_SETTINGS -> OutlinedButton(
                                onClick = { onOpenSettings(action) },
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = GarmerixColors.brandBlue
                                ),
                                shape = RoundedCornerShape(10.dp),
                            ) { CheckCardOutlinedLabel(action) }

                            // Manual actions only toggle the step-by-step instructions below
                            ActionTier.MANUAL -> OutlinedButton(
                                onClick = { showManualSteps.value = !showManualSteps.value },
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = GarmerixColors.textSecondary
                                ),
                                shape = RoundedCornerShape(10.dp),
                            ) { CheckCardOutlinedSecondLabel(action) }

                            else -> {}
                        }
                    }
                }
                // Every MANUAL button flips the same flag, so pressing any one of them opens or
                // closes this single panel.
                AnimatedVisibility(
                    visible = showManualSteps.value,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut(),
                ) {
                    // The result of manualStepsContent is called with this inner
                    // AnimatedVisibility's scope as its receiver, not the outer scope the card
                    // body receives.
                    manualStepsContent(check)(this)
                }
            }
            // Sub-items render whether or not there are actions. Each row gets the same two
            // callbacks, so a click on a sub-item reaches the caller just as a top-level click
            // does.
            if (check.subItems.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    check.subItems.forEach { sub ->
                        SubItemRow(sub, onFixNow = onFixNow, onOpenSettings = onOpenSettings)
                    }
                }
            }
        }
}
