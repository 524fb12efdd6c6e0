/*
 * Defines three reusable button-style text labels as RowScope content lambdas, so each can be
 * passed straight to any composable whose content slot expects RowScope content.
 */
package ai.garmerix.guardian.onboarding

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val grantPermissionsLabel: @Composable RowScope.() -> Unit = { Text("Grant permissions", fontWeight = FontWeight.Bold) }

internal val finishLabel: @Composable RowScope.() -> Unit = { Text("Finish", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

/**
 * Unlike the two bold labels, this one uses the theme's secondary text color.
 */
internal val skipForNowLabel: @Composable RowScope.() -> Unit = { Text("Skip for now", color = GarmerixColors.textSecondary) }
