package ai.garmerix.guardian.cameralock

import android.content.Context
import android.widget.Toast

/** Trusts the current caller and tells the user the camera is enabled for this call only. */
internal class TrustCallerAction(
    private val effectiveActiveCallLabel: String?,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        trustCallerAndNotify()
    }

    fun trustCallerAndNotify() {
        val label = effectiveActiveCallLabel
        // The label is passed through even when it is null or blank. "ui-button" records where the
        // trust request came from.
        CameraLockController.trustCaller(context, label, "ui-button")
        // A null or blank label gives the generic message, so no empty name appears in the text.
        val message =
            if (label.isNullOrBlank()) {
                "Camera enabled for this call only."
            } else {
                "Camera enabled for this call only — $label will be blocked again on the next call."
            }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
