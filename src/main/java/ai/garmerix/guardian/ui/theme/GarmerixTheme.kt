package ai.garmerix.guardian.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// Material 3 color scheme derived from GarmerixColors so that Compose defaults pick up
// the right brand colors for primary/secondary/surface.
private val GarmerixDarkScheme: ColorScheme = darkColorScheme(
    primary = GarmerixColors.brandBlue,
    secondary = GarmerixColors.brandGreen,
    tertiary = GarmerixColors.brandOrange,
    background = GarmerixColors.bgDark,
    onBackground = GarmerixColors.textPrimary,
    surface = GarmerixColors.surface,
    onSurface = GarmerixColors.textPrimary,
)

/**
 * Only this dark scheme is applied, whatever the system light or dark setting; roles not set in it
 * keep darkColorScheme defaults.
 */
@Composable
fun GarmerixGuardianTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = GarmerixDarkScheme,
        content = content,
    )
}
