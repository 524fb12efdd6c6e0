package ai.garmerix.guardian.sos

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Confirm-button label: "Add" for a new nominee, "Save" when editing one. */
internal fun nomineeButtonLabel(existing: Nominee?): @Composable RowScope.() -> Unit = {
    Text(
        if (existing == null) "Add" else "Save",
        color = GarmerixColors.brandBlue,
    )
}
