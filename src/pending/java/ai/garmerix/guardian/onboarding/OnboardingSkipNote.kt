package ai.garmerix.guardian.onboarding

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class OnboardingSkipNote(
    private val grantedCount: Int,
    private val totalCount: Int,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override operator fun invoke(p1: LazyItemScope) {
                // Shown only while at least one grant is missing; once grantedCount reaches
                // totalCount, this item emits nothing.
                if (grantedCount < totalCount) {
                    Text(
                        "Whatever you skip stays clearly marked as OFF inside the app (never a false \"protected\" state) — you can come back and finish any time from More → Permissions.",
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                        color = GarmerixColors.textMuted,
                    )
                }
    }
}
