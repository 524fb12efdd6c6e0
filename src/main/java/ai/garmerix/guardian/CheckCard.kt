package ai.garmerix.guardian

import ai.garmerix.guardian.model.ActionTier
import ai.garmerix.guardian.model.CheckAction
import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.CheckStatus
import ai.garmerix.guardian.model.CheckSubItem
import ai.garmerix.guardian.model.OffenderTier
import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One check: a header row (status dot, name, outcome) that expands to [CheckCardBody]. */
@Composable
internal fun CheckCard(
    check: CheckResult,
    onUninstall: (CheckAction) -> Unit,
    onLaunchSettings: (CheckAction) -> Unit,
) {
    val expanded = remember(check.id) { mutableStateOf(false) }
    val showManualSteps = remember(check.id) { mutableStateOf(false) }
    val (outcome, color) = when (check.status) {
        CheckStatus.PASS -> "Passed" to GarmerixColors.statusPass
        CheckStatus.FAIL -> "${check.severity.label} risk" to check.severity.sectionDotColor()
        CheckStatus.NOT_APPLICABLE -> "Not applicable" to GarmerixColors.statusNA
    }
    Column(Modifier.fillMaxWidth().background(GarmerixColors.surfaceElevated, RoundedCornerShape(12.dp))) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = CheckCardExpandAction(expanded)).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(8.dp).background(color, CircleShape))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(check.name, color = GarmerixColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(outcome, color = color, fontSize = 12.sp)
            }
            Icon(
                if (expanded.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = GarmerixColors.textMuted,
            )
        }
        AnimatedVisibility(
            visible = expanded.value,
            content = CheckCardBody(check, onUninstall, onLaunchSettings, showManualSteps),
        )
    }
}

/** One package under a check, with its own action button when it has one. */
@Composable
internal fun SubItemRow(
    sub: CheckSubItem,
    onFixNow: (CheckAction) -> Unit,
    onOpenSettings: (CheckAction) -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(GarmerixColors.surface, RoundedCornerShape(10.dp)).padding(12.dp)) {
        Text(
            sub.label,
            color = if (sub.tier == OffenderTier.UNINSTALL_CANDIDATE) GarmerixColors.severityCritical else GarmerixColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(sub.detail, color = GarmerixColors.textSecondary, fontSize = 12.sp, lineHeight = 16.sp)
        sub.action?.let { action ->
            Spacer(Modifier.height(8.dp))
            when (action.tier) {
                ActionTier.FIX_NOW -> Button(
                    onClick = CheckCardFixAction(onFixNow, action),
                    colors = ButtonDefaults.buttonColors(containerColor = GarmerixColors.severityCritical),
                    shape = RoundedCornerShape(10.dp),
                ) { CheckCardFilledLabel(action) }

                ActionTier.OPEN_SETTINGS -> OutlinedButton(
                    onClick = CheckCardSettingsAction(onOpenSettings, action),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = GarmerixColors.brandBlue),
                    shape = RoundedCornerShape(10.dp),
                ) { CheckCardOutlinedLabel(action) }

                ActionTier.MANUAL -> {}
            }
        }
    }
}
