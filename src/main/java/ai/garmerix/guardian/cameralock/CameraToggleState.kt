package ai.garmerix.guardian.cameralock

/**
 * Lightweight, in-memory state of the camera toggle. Not persisted.
 */
data class CameraToggleState(
    val accessibilityConnected: Boolean = false,
    val cameraOffApplied: Boolean = false,
    val activeCallLabel: String? = null,
    val lastEventLabel: String? = null,
)
