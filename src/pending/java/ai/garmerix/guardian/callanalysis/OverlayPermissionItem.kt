package ai.garmerix.guardian.callanalysis

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal class OverlayPermissionItem(
    private val context: Context
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun LazyItemScope.invoke() {
        // Always shows the grant action; this item reads no permission state itself.
        OverlayPermissionCard(
            onGrantAction = OpenOverlaySettingsAction(context)
        )
    }
}
