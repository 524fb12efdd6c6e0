/*
 * Shows a scrollable, read-only privacy and data-use disclosure built from fixed English text.
 * DisclosureScreen passes five lists of sentences, each with a title and an accent color, to
 * SectionCard, which draws each list as a card of bulleted lines. An optional back button comes
 * after the last card. The screen keeps no state and reads no device data, so the only thing that
 * changes its output is whether a back callback is supplied.
 */
package ai.garmerix.guardian.telemetry

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller decides navigation. Passing onBack adds a back button that invokes it. Leaving it
 * null, the default, shows the disclosure with no button, so the host must handle leaving the
 * screen itself.
 */
@Composable
fun DisclosureScreen(
    onBack: (() -> Unit)? = null,
) {
    // LazyColumn lets the cards scroll on short screens. The 20 dp content padding insets the
    // whole list, and spacedBy puts 16 dp between consecutive items, including between the last
    // card and the button item.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(GarmerixColors.bgDark),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Introduction
        item {
            // Each item block holds exactly one card, and the order of the blocks is the display
            // order. A new section needs its own item with a title, an accent color and its lines.
            SectionCard(title = "DEVICE RISK & SAFETY", color = GarmerixColors.danger,
                lines = listOf(
                    "Garmerix collects device signals to evaluate security posture and indicators of compromise.",
                    "Signals include installed apps metadata, sideloading status, root status, and network hygiene.",
                ))
        }

        // Camera monitoring
        item {
            SectionCard(title = "CAMERA MONITORING", color = GarmerixColors.brandBlue,
                lines = listOf(
                    "If Camera Guard is enabled, Garmerix scans for apps using your camera.",
                    "Age-restricted apps (P3) using camera triggers a 60-second warning.",
                    "Critical-tier apps (P4) using camera automatically show the camera light.",
                    "No camera frames or recordings are ever captured or stored.",
                ))
        }

        // Data we collect
        item {
            SectionCard(title = "DATA WE COLLECT", color = GarmerixColors.warning,
                lines = listOf(
                    "Device model, manufacturer, and Android version for app compatibility.",
                    "Installed app metadata (package name, install source, permissions) for app scanning.",
                    "Foreground app activity for Camera Guard, screen overlay detection, and device hygiene scans. This data is processed on-device only.",
                    "Network security indicators (cleartext usage, captive portal status) for network hygiene checks.",
                    "App version and update status.",
                    "We do NOT collect: camera frames, audio, location, messages content, contacts, or file listings.",
                ))
        }

        // Data we do NOT collect
        item {
            SectionCard(title = "WHAT WE NEVER COLLECT", color = GarmerixColors.safe,
                lines = listOf(
                    "We do not collect camera frames or video streams.",
                    "We do not collect audio recordings.",
                    "We do not collect location history or GPS coordinates.",
                    "We do not collect message contents (SMS, WhatsApp, etc.).",
                    "We do not collect contacts or call logs.",
                    "We do not collect file listings or media contents (photos, videos, documents).",
                    "We do not collect browsing history or bookmarks.",
                    "We do not sell or share your data with third parties.",
                ))
        }

        // Where your data goes
        item {
            SectionCard(title = "WHERE YOUR DATA GOES", color = GarmerixColors.info,
                lines = listOf(
                    "All blocklist updates are downloaded to your device locally from bundled resources or optional remote URLs.",
                    "Device risk signals are stored on-device and never transmitted.",
                    "Camera Guard processes all activity locally — nothing leaves your device. No cloud requests.",
                    "No data is written to cloud storage or transmitted externally.",
                ))
        }

        // This check runs during composition, so a caller that switches from null to a callback
        // gets the list recomposed with the extra item.
        if (onBack != null) {
            item {
                Spacer(Modifier.height(4.dp))
                // fillMaxWidth makes the button span the list width inside the 20 dp padding. Only
                // the content color is overridden, so the rest keeps the outlined-button defaults.
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = GarmerixColors.brandBlue,
                    ),
                ) { Text("BACK TO SETTINGS") }
            }
        }
    }
}

/**
 * The title and the bullet glyphs share the accent color, while the body text always uses
 * textSecondary, so color tints only the heading and markers. An empty lines list yields a card
 * with just the title and the 10 dp gap below it.
 */
@Composable
private fun SectionCard(title: String, color: Color, lines: List<String>) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        // The padding comes after fillMaxWidth, so the column spans the card's width and its
        // content is inset 16 dp on every side.
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(title, color = color, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
            Spacer(Modifier.height(10.dp))
            // Each line gets its own Row with 8 dp bottom padding. The last bullet therefore
            // carries 8 dp below it on top of the card's 16 dp inner padding.
            lines.forEach { line ->
                Row(modifier = Modifier.padding(bottom = 8.dp)) {
                    // The bullet and its two spaces are a separate Text. When a long line wraps,
                    // the continuation lines stay aligned with the start of the text instead of
                    // falling under the bullet.
                    Text("\u2022  ", color = color, fontSize = 13.sp)
                    // A line height of 18 sp against the 13 sp font adds leading between wrapped
                    // lines.
                    Text(line, color = GarmerixColors.textSecondary, fontSize = 13.sp,
                        lineHeight = 18.sp)
                }
            }
        }
    }
}
