/*
 * Places the overlay permission card in a lazy list. Its grant action opens the overlay permission
 * settings.
 */
package ai.garmerix.guardian.callanalysis

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable


@Composable
internal fun LazyItemScope.OverlayPermissionItem(
    context: Context
) {
    OverlayPermissionCard(
        onGrantAction = OpenOverlaySettingsAction(context)
    )
}
