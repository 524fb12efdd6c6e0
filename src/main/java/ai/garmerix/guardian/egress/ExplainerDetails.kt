/*
 * Builds the collapsible body of the egress explainer, returned as a lambda whose receiver is an
 * AnimatedVisibilityScope so a caller can place it inside an AnimatedVisibility. A Column stacks
 * two fixed paragraphs in the secondary text color: how the on-device VPN works, and what it
 * cannot see. A third consent hint is added only while the tunnel is stopped. The lambda reads the
 * tunnelState given to this call, so the hint follows whatever state the caller passes in.
 */
package ai.garmerix.guardian.egress

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Returns content instead of emitting it, so it only renders once the caller invokes it within an
 * AnimatedVisibilityScope.
 */
@Composable
internal fun ExplainerDetails(
    tunnelState: TunnelState,
): @Composable AnimatedVisibilityScope.() -> Unit = {
                    Column {
                        // Each paragraph is preceded by a 10.dp spacer, including the first, which
                        // separates the column from content above it.
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "How it works: starting this requires Android's own VPN permission dialog — this app becomes a local, on-device VPN that only intercepts DNS lookups (the \"which domain does this name resolve to\" step every connection starts with). All other traffic — the actual web/app connections — is never touched and keeps using the phone's normal internet path.",
                            color = GarmerixColors.textSecondary,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "What this cannot see: message content, files, passwords, or anything inside an encrypted connection. Only which domain an app contacted, and how many times — never what was sent. Nothing here ever leaves this phone; the app makes no network calls of its own.",
                            color = GarmerixColors.textSecondary,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                        // Only STOPPED adds the hint; any other TunnelState value shows just the
                        // two paragraphs.
                        if (tunnelState == TunnelState.STOPPED) {
                            Spacer(Modifier.height(10.dp))
                            // Smaller, medium-weight text in the brand color sets the hint apart
                            // from the secondary-colored paragraphs above it.
                            Text(
                                "Tapping \"Start network monitor\" below will show Android's system VPN consent dialog. You can decline it — nothing starts without your explicit approval.",
                                color = GarmerixColors.brandBlue,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 17.sp,
                            )
                        }
                    }
}
