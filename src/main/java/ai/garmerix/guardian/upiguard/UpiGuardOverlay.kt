package ai.garmerix.guardian.upiguard

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The red warning card drawn over the UPI/bank app when a payee looks suspicious. Needs the
 * "draw over other apps" permission; one card at a time, a new alert replaces the old one.
 */
object UpiGuardOverlay {

    data class Alert(
        val riskLevel: UpiEngine.RiskLevel,
        val vpa: String,
        val amountRupees: Int?,
        val reason: String,
    )

    private val mainHandler = Handler(Looper.getMainLooper())
    private var shown: View? = null

    fun canShow(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** Shows [alert] over other apps; false when the overlay permission is missing. */
    fun show(context: Context, alert: Alert): Boolean {
        if (!canShow(context)) {
            UpiGuardTelemetry.log("overlay_skipped_no_permission", warn = true)
            return false
        }
        val app = context.applicationContext
        if (Looper.myLooper() == Looper.getMainLooper()) addCard(app, alert)
        else mainHandler.post { addCard(app, alert) }
        return true
    }

    private fun addCard(context: Context, alert: Alert) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        dismiss(wm)
        val title = when (alert.riskLevel) {
            UpiEngine.RiskLevel.FRAUD -> "Likely fraud — do not pay"
            UpiEngine.RiskLevel.HIGH_RISK -> "High risk payee"
            else -> "Suspicious payee"
        }
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(0xB7, 0x1C, 0x1C))
            setPadding(40, 32, 40, 32)
            addView(text(context, title, 18f))
            addView(text(context, alert.vpa + (alert.amountRupees?.let { "  ·  ₹$it" } ?: ""), 14f))
            addView(text(context, alert.reason, 13f))
            addView(Button(context).apply {
                text = "Dismiss"
                setOnClickListener { dismiss(wm) }
            })
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP }
        runCatching { wm.addView(card, params) }
            .onSuccess { shown = card }
            .onFailure { UpiGuardTelemetry.log("overlay_failed", it.toString(), warn = true) }
    }

    private fun dismiss(wm: WindowManager) {
        shown?.let { runCatching { wm.removeView(it) } }
        shown = null
    }

    private fun text(context: Context, value: String, size: Float) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
    }
}
