package ai.garmerix.guardian.upiguard

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Feeds [UpiGuardController]: the app in front, whether a back camera is in use, and, while the
 * guard is armed, the payee IDs / `upi://` links / amount read from the UPI app's screen.
 */
class UpiGuardAccessibilityService : AccessibilityService() {

    private var cameraManager: CameraManager? = null

    private val cameraCallback = object : CameraManager.AvailabilityCallback() {
        override fun onCameraAvailable(cameraId: String) = onCamera(cameraId, inUse = false)
        override fun onCameraUnavailable(cameraId: String) = onCamera(cameraId, inUse = true)
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        UpiGuardTelemetry.updateStatus { it.copy(serviceConnected = true) }
        UpiGuardTelemetry.log("service_connected")
        cameraManager = (getSystemService(Context.CAMERA_SERVICE) as? CameraManager)?.also {
            runCatching { it.registerAvailabilityCallback(cameraCallback, Handler(Looper.getMainLooper())) }
        }
    }

    private fun onCamera(cameraId: String, inUse: Boolean) {
        val facing = runCatching {
            cameraManager?.getCameraCharacteristics(cameraId)?.get(CameraCharacteristics.LENS_FACING)
        }.getOrNull()
        if (facing != CameraCharacteristics.LENS_FACING_BACK) return
        UpiGuardController.onCameraAvailabilityChanged(this, cameraId, inUse)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val pkg = event?.packageName?.toString() ?: return
        // Our own warning card is not an app switch.
        if (pkg == packageName) return
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            UpiGuardController.onForegroundPackageChanged(this, pkg)
        }
        if (UpiGuardController.armed && isUpiPackage(pkg)) {
            val text = StringBuilder()
            rootInActiveWindow?.let { collectText(it, text) }
            scanScreen(this, text.toString())
        }
    }

    private fun collectText(node: AccessibilityNodeInfo, out: StringBuilder) {
        node.text?.let { out.append(it).append('\n') }
        node.contentDescription?.let { out.append(it).append('\n') }
        for (i in 0 until node.childCount) node.getChild(i)?.let { collectText(it, out) }
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        runCatching { cameraManager?.unregisterAvailabilityCallback(cameraCallback) }
        UpiGuardTelemetry.updateStatus { it.copy(serviceConnected = false) }
        UpiGuardTelemetry.log("service_disconnected")
        super.onDestroy()
    }

    companion object {
        /** UPI apps the guard arms in; the first is the default of a test arm. */
        val UPI_PACKAGES = listOf(
            "com.google.android.apps.nbu.paisa.user",
            "com.phonepe.app",
            "net.one97.paytm",
            "in.org.npci.upiapp",
            "in.amazon.mShop.android.shopping",
            "com.dreamplug.androidapp",
            "com.mobikwik_new",
            "com.freecharge.android",
        )

        private val VPA = Regex("""[A-Za-z0-9][A-Za-z0-9._-]{1,255}@[A-Za-z][A-Za-z0-9]{1,63}""")
        private val UPI_LINK = Regex("""upi://pay\?\S+""", RegexOption.IGNORE_CASE)
        private val AMOUNT = Regex("""(?:₹|Rs\.?|INR)\s*([0-9][0-9,]*)""", RegexOption.IGNORE_CASE)

        fun isUpiPackage(pkg: String?): Boolean = pkg != null && pkg in UPI_PACKAGES

        /** Hands the payee IDs, `upi://` links and the first amount found in [text] to the controller. */
        fun scanScreen(context: Context, text: String) {
            val links = UPI_LINK.findAll(text).map { it.value }.toSet()
            val vpas = VPA.findAll(text).map { it.value }.toSet()
            val amount = AMOUNT.find(text)?.groupValues?.get(1)?.replace(",", "")?.toIntOrNull()
            UpiGuardController.onScreenScanned(context, vpas, links, amount, text.length)
        }
    }
}
