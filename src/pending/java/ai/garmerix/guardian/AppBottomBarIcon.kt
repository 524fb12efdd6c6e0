package ai.garmerix.guardian

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun AppBottomBarIcon(screen: AppScreen) {
    // The screen's full label doubles as the icon's accessibility description.
    Icon(iconFor(screen), screen.label)
}
