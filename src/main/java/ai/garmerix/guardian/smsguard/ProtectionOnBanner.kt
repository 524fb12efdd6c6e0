package ai.garmerix.guardian.smsguard

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Banner of the SMS and chat guards: protection is on, with the analysed and flagged counts. */
@Composable
internal fun ProtectionOnBanner(analyzedCount: Int, flaggedCount: Int) {
    Column(
        Modifier.fillMaxWidth()
            .background(GarmerixColors.surface, RoundedCornerShape(14.dp))
            .padding(16.dp)
    ) {
        Text("Protection is on", color = GarmerixColors.statusPass, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            "$analyzedCount messages analysed · $flaggedCount flagged",
            color = GarmerixColors.textSecondary,
            fontSize = 13.sp
        )
    }
}
