package ai.garmerix.guardian

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Being a process-wide object, this state survives leaving and re-entering the screen but resets
 * when the process dies.
 */
internal object DeviceSectionUiState {
    /** Hygiene Score expanded on first visit (one-time default). */
    val expanded: SnapshotStateMap<DeviceSection, Boolean> = mutableStateMapOf(
        DeviceSection.HYGIENE_SCORE to true,
        DeviceSection.OS_UPDATES to false,
        DeviceSection.DEVICE_INTEGRITY to false,
        DeviceSection.PERMISSIONS to false,
    )

    /** Set after the first Device tab visit defaults applied. */
    var defaultsApplied by mutableStateOf(false)
}
