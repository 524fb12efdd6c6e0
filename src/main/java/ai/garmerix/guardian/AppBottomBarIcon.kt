/*
 * Chooses a Material filled icon for each app screen and draws it as a bottom bar icon. The
 * screen's label serves as the icon's content description.
 */
package ai.garmerix.guardian

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.NoPhotography
import androidx.compose.material.icons.filled.PhoneCallback
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
internal fun AppBottomBarIcon(screen: AppScreen) {
    // Because the label is passed as the content description, screen readers announce the screen's
    // name instead of skipping the icon.
    Icon(iconFor(screen), screen.label)
}

/**
 * This suppresses deprecation warnings for the icon references in the mapping below.
 */
@Suppress("DEPRECATION")
internal fun iconFor(screen: AppScreen): ImageVector = when (screen) {
    AppScreen.HYGIENE -> Icons.Filled.Security
    AppScreen.CALLS -> Icons.Filled.Call
    AppScreen.MESSAGES -> Icons.Filled.Sms
    AppScreen.CAMERA_LOCK -> Icons.Filled.NoPhotography
    AppScreen.CALL_SCREENING -> Icons.Filled.PhoneCallback
    AppScreen.VERIFIED_CALL -> Icons.Filled.VerifiedUser
    AppScreen.UPI_GUARD -> Icons.Filled.AccountBalanceWallet
    AppScreen.SOS -> Icons.Filled.Sos
    AppScreen.NETWORK -> Icons.Filled.NetworkCheck
    AppScreen.PRIVACY -> Icons.Filled.PrivacyTip
    AppScreen.PERMISSIONS -> Icons.Filled.Checklist
}
