package ai.garmerix.guardian.cameralock

import android.accessibilityservice.AccessibilityService
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Turns the camera off inside the messenger's call screen by tapping its own camera button, and
 * back on for a trusted caller. State lives in [CameraToggleController].
 */
class CameraToggleAccessibilityService : AccessibilityService() {

    private val handler = Handler(Looper.getMainLooper())
    private var attemptsLeft = 0
    private var attemptLabel: String? = null

    private val attempt = object : Runnable {
        override fun run() {
            if (!CameraToggleController.wantsCameraOff() || attemptsLeft <= 0) return
            attemptsLeft--
            if (tapButton(CAMERA_OFF_BUTTON)) {
                Log.i(TAG, "camera turned off (${attemptLabel ?: "unknown caller"})")
                attemptsLeft = 0
                CameraToggleController.onCameraOffApplied()
            } else {
                handler.postDelayed(this, ATTEMPT_INTERVAL_MS)
            }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        CameraToggleController.onServiceConnected(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onDestroy() {
        handler.removeCallbacks(attempt)
        CameraToggleController.onServiceDisconnected()
        super.onDestroy()
    }

    /** Taps the call screen's "camera off" button until it takes, for about [ATTEMPT_COUNT] tries. */
    fun beginCameraOffAttempts(label: String?) {
        attemptLabel = label
        attemptsLeft = ATTEMPT_COUNT
        handler.removeCallbacks(attempt)
        handler.post(attempt)
    }

    /** Stops the attempts and taps the call screen's "camera on" button once. */
    fun tapCameraOnNow() {
        attemptsLeft = 0
        handler.removeCallbacks(attempt)
        handler.post {
            if (!tapButton(CAMERA_ON_BUTTON)) Log.w(TAG, "tapCameraOnNow: no camera-on button found")
        }
    }

    private fun tapButton(label: Regex): Boolean {
        val roots = runCatching { windows.mapNotNull { it.root } }.getOrDefault(emptyList()) +
            listOfNotNull(rootInActiveWindow)
        for (root in roots) {
            val node = find(root, label) ?: continue
            var target: AccessibilityNodeInfo? = node
            while (target != null && !target.isClickable) target = target.parent
            if (target?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true) return true
        }
        return false
    }

    private fun find(node: AccessibilityNodeInfo, label: Regex): AccessibilityNodeInfo? {
        val text = "${node.contentDescription ?: ""} ${node.text ?: ""}"
        if (label.containsMatchIn(text)) return node
        for (i in 0 until node.childCount) {
            val hit = node.getChild(i)?.let { find(it, label) }
            if (hit != null) return hit
        }
        return null
    }

    companion object {
        private const val TAG = "CameraToggle"
        private const val ATTEMPT_COUNT = 20
        private const val ATTEMPT_INTERVAL_MS = 500L
        private val CAMERA_OFF_BUTTON = Regex(
            "turn (the )?camera off|turn off (the )?camera|stop video|switch off camera|disable camera",
            RegexOption.IGNORE_CASE,
        )
        private val CAMERA_ON_BUTTON = Regex(
            "turn (the )?camera on|turn on (the )?camera|start video|switch on camera|enable camera",
            RegexOption.IGNORE_CASE,
        )
    }
}
