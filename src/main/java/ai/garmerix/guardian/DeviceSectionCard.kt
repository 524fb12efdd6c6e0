package ai.garmerix.guardian

import ai.garmerix.guardian.model.CheckResult
import ai.garmerix.guardian.model.DeviceSupportBand
import ai.garmerix.guardian.model.Severity
import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One collapsible section of the Device tab; its open state lives in [DeviceSectionUiState]. */
@Composable
internal fun DeviceSectionCard(
    section: DeviceSection,
    dotColor: Color,
    summary: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val expanded = DeviceSectionUiState.expanded[section] ?: false
    Column(Modifier.fillMaxWidth().background(GarmerixColors.surface, RoundedCornerShape(16.dp))) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = DeviceSectionToggle(section, expanded)).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(10.dp).background(dotColor, CircleShape))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(section.title, color = GarmerixColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(summary, color = GarmerixColors.textSecondary, fontSize = 13.sp)
            }
            Icon(
                if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = GarmerixColors.textMuted,
            )
        }
        AnimatedVisibility(visible = expanded) {
            Column(
                Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content,
            )
        }
    }
}

/** The highest-penalty severity among [this] checks, NONE for an empty list. */
internal fun List<CheckResult>.worstSeverity(): Severity =
    maxByOrNull { it.severity.penalty }?.severity ?: Severity.NONE

internal fun maxSeverity(a: Severity, b: Severity): Severity = if (b.penalty > a.penalty) b else a

internal fun Severity.sectionDotColor(): Color = when (this) {
    Severity.NONE -> GarmerixColors.statusPass
    Severity.LOW -> GarmerixColors.severityLow
    Severity.MEDIUM -> GarmerixColors.severityMedium
    Severity.HIGH -> GarmerixColors.severityHigh
    Severity.CRITICAL -> GarmerixColors.severityCritical
}

/** How much an OS support band weighs on the OS & Updates dot. */
internal fun DeviceSupportBand.asSeverity(): Severity = when (this) {
    DeviceSupportBand.SUPPORTED, DeviceSupportBand.UNKNOWN -> Severity.NONE
    DeviceSupportBand.OVERDUE -> Severity.MEDIUM
    DeviceSupportBand.LIKELY_EOL -> Severity.HIGH
}

internal fun issuesSummary(count: Int): String = when (count) {
    0 -> "No issues"
    1 -> "1 issue"
    else -> "$count issues"
}
