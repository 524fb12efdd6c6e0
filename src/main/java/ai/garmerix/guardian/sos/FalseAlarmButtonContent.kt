/*
 * Builds the content for the false-alarm button row. While a retraction is running it shows a
 * small spinner. Otherwise it shows the bold label. Both use the dark background color.
 */
package ai.garmerix.guardian.sos

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shows a spinner while the retraction is in flight, otherwise the button label. */
internal fun falseAlarmButtonContent(retracting: Boolean): @Composable RowScope.() -> Unit = {
    if (retracting) {
        // A 16.dp spinner with a 2.dp stroke takes the label's place while retracting is true.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = GarmerixColors.bgDark,
            strokeWidth = 2.dp,
        )
    } else {
        Text("That was a false alarm", color = GarmerixColors.bgDark, fontWeight = FontWeight.Bold)
    }
}
