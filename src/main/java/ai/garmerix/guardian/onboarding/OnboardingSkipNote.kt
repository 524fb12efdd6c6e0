package ai.garmerix.guardian.onboarding

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** The onboarding list's footer: the note on what skipping leaves off. */
@Composable
internal fun ProgressFooter(
    granted: Int,
    total: Int,
) {
                // Shown only while at least one grant is missing; once granted reaches total,
                // this item emits nothing.
                if (granted < total) {
                    Text(
                        "Whatever you skip stays clearly marked as OFF inside the app (never a false \"protected\" state) — you can come back and finish any time from More → Permissions.",
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                        color = GarmerixColors.textMuted,
                    )
                }
    }
