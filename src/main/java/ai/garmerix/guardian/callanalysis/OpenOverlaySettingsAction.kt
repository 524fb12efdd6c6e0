/*
 * A no-argument callback that opens the overlay permission settings, using the context it holds.
 */
package ai.garmerix.guardian.callanalysis

import android.content.Context

@Suppress("FunctionName")
internal class OpenOverlaySettingsAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openOverlayPermissionSettings(context)
    }
}
