package ai.garmerix.guardian.applock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Content of the lock screen's "Unlock" button. */
val unlockButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Unlock", fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
