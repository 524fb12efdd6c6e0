package ai.garmerix.guardian.callanalysis

import androidx.compose.ui.graphics.Color

/**
 * Bundles a Compose dot colour, title, body text and two button-visibility flags.
 */
internal data class StatusPresentation(
    val dotColor: Color,
    val title: String,
    val body: String,
    val showPermissionButton: Boolean,
    val showSpeakerButton: Boolean,
)
