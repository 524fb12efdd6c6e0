/*
 * Returns a copy of a LiveStatus whose overlayPermissionGranted is replaced by the current
 * overlayGranted value, leaving other fields as they were.
 */
package ai.garmerix.guardian.upiguard

import ai.garmerix.guardian.upiguard.UpiGuardTelemetry.LiveStatus
import androidx.compose.runtime.MutableState

class OverlayGrantedStatusUpdate(private val overlayGranted: MutableState<Boolean>) : Function1<LiveStatus, LiveStatus> {
    override operator fun invoke(status: LiveStatus): LiveStatus =
            status.copy(overlayPermissionGranted = overlayGranted.value)
}
