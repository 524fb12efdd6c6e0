package ai.garmerix.guardian.sos

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Label for the consent dialog's confirm button; the wording changes when
 * the user is confirming a second time.
 */
internal fun consentButtonLabel(isReconfirm: Boolean): @Composable RowScope.() -> Unit = {
    Text(
        text = if (isReconfirm) "Yes, still send this" else "Yes, send exactly this",
        color = GarmerixColors.brandBlue,
        fontWeight = FontWeight.Bold,
    )
}
