package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.R
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The on-call HUD drawn over other apps (SYSTEM_ALERT_WINDOW): the live risk level and score, the
 * latest technique and suspected script, a rolling transcript caption, an optional speech-model
 * switch pill and hang-up button. [DisplayMode.BUBBLE] shrinks it to a shield with the score; a tap
 * expands it again. Every call may come from any thread; the views are touched on the main thread.
 */
object CallOverlay {
    private const val TAG = "CallAnalysis"
    private const val TRANSCRIPT_TAIL_CHARS = 160

    enum class RiskLevel { SAFE, SUSPICIOUS, SCAM }
    enum class DisplayMode { BUBBLE, EXPANDED }

    private val mainHandler = Handler(Looper.getMainLooper())

    private var windowManager: WindowManager? = null
    private var root: LinearLayout? = null
    private var mode = DisplayMode.EXPANDED
    private var level = RiskLevel.SAFE
    private var score = 0
    private var technique: Technique? = null
    private var script: ScriptSuspicion? = null
    private val transcript = StringBuilder()
    private var modelSwitchLabel: String? = null
    private var modelSwitchEnabled = true
    private var onModelSwitchTap: (() -> Unit)? = null
    private var onHangUp: (() -> Unit)? = null

    fun canShow(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    /** Adds the overlay (or re-renders it in [mode] when already shown). */
    fun show(ctx: Context, mode: DisplayMode = DisplayMode.EXPANDED, onHangUp: (() -> Unit)? = null) = onMain {
        if (!canShow(ctx)) {
            Log.w(TAG, "[CallOverlay] overlay permission missing — not shown")
            return@onMain
        }
        this.mode = mode
        this.onHangUp = onHangUp
        if (root == null) {
            val appCtx = ctx.applicationContext
            val wm = appCtx.getSystemService(WindowManager::class.java) ?: return@onMain
            val view = LinearLayout(appCtx).apply { orientation = LinearLayout.VERTICAL }
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.END; x = 16; y = 120 }
            runCatching { wm.addView(view, params) }.onFailure {
                Log.w(TAG, "[CallOverlay] addView failed", it)
                return@onMain
            }
            windowManager = wm
            root = view
        }
        render()
    }

    fun updateRisk(level: RiskLevel, riskScore: Int, latestTechnique: Technique?, scriptLabel: ScriptSuspicion?) = onMain {
        this.level = level
        score = riskScore
        if (latestTechnique != null) technique = latestTechnique
        if (scriptLabel != null) script = scriptLabel
        render()
    }

    /** Appends [text] to the caption, which keeps the latest [TRANSCRIPT_TAIL_CHARS] characters. */
    fun updateTranscript(text: String) = onMain {
        if (text.isBlank()) return@onMain
        if (transcript.isNotEmpty()) transcript.append(' ')
        transcript.append(text.trim())
        if (transcript.length > TRANSCRIPT_TAIL_CHARS) transcript.delete(0, transcript.length - TRANSCRIPT_TAIL_CHARS)
        render()
    }

    fun attachModelSwitch(label: String, onTap: () -> Unit) = onMain {
        modelSwitchLabel = label
        modelSwitchEnabled = true
        onModelSwitchTap = onTap
        render()
    }

    fun updateModelSwitch(label: String, enabled: Boolean) = onMain {
        modelSwitchLabel = label
        modelSwitchEnabled = enabled
        render()
    }

    /** Removes the overlay and forgets this call's state. */
    fun remove() = onMain {
        root?.let { view -> runCatching { windowManager?.removeView(view) } }
        root = null
        windowManager = null
        mode = DisplayMode.EXPANDED
        level = RiskLevel.SAFE
        score = 0
        technique = null
        script = null
        transcript.setLength(0)
        modelSwitchLabel = null
        onModelSwitchTap = null
        onHangUp = null
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun levelColor(): Int = when (level) {
        RiskLevel.SAFE -> Color.rgb(0x2E, 0x7D, 0x32)
        RiskLevel.SUSPICIOUS -> Color.rgb(0xEF, 0x6C, 0x00)
        RiskLevel.SCAM -> Color.rgb(0xC6, 0x28, 0x28)
    }

    private fun levelText(): String = when (level) {
        RiskLevel.SAFE -> "Safe"
        RiskLevel.SUSPICIOUS -> "Suspicious"
        RiskLevel.SCAM -> "Likely scam"
    }

    private fun render() {
        val view = root ?: return
        val ctx = view.context
        view.removeAllViews()
        view.background = GradientDrawable().apply {
            cornerRadius = 28f
            setColor(Color.argb(235, 0x1B, 0x1B, 0x1F))
            setStroke(4, levelColor())
        }
        view.setPadding(24, 16, 24, 16)

        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(icon(ctx, R.drawable.ic_shield_check, levelColor()) {
            if (mode == DisplayMode.BUBBLE) { mode = DisplayMode.EXPANDED; render() }
        })
        if (mode == DisplayMode.BUBBLE) {
            header.addView(text(ctx, "$score", 16f, levelColor()))
            view.addView(header)
            return
        }
        header.addView(text(ctx, "${levelText()} · $score/100", 16f, levelColor()))
        header.addView(speakerToggle(ctx))
        header.addView(icon(ctx, R.drawable.ic_minimize, Color.WHITE, "Minimise") { mode = DisplayMode.BUBBLE; render() })
        header.addView(icon(ctx, R.drawable.ic_close, Color.WHITE, "Close") { remove() })
        view.addView(header)

        technique?.let {
            view.addView(text(ctx, SocialEngineeringTechniques.definitionFor(it).displayName, 13f, Color.WHITE))
        }
        script?.let { view.addView(text(ctx, "Matches: ${it.displayName}", 13f, Color.WHITE)) }
        if (transcript.isNotEmpty()) {
            view.addView(text(ctx, "“$transcript”", 12f, Color.LTGRAY).apply {
                maxLines = 3
                ellipsize = TextUtils.TruncateAt.START
            })
        }
        modelSwitchLabel?.let { label ->
            view.addView(text(ctx, label, 12f, if (modelSwitchEnabled) Color.WHITE else Color.GRAY).apply {
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_languages, 0, 0, 0)
                compoundDrawablePadding = 8
                isEnabled = modelSwitchEnabled
                setOnClickListener { if (modelSwitchEnabled) onModelSwitchTap?.invoke() }
            })
        }
        onHangUp?.let { hangUp ->
            view.addView(Button(ctx).apply {
                text = "Hang up"
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply { cornerRadius = 24f; setColor(Color.rgb(0xC6, 0x28, 0x28)) }
                setOnClickListener { hangUp() }
            })
        }
    }

    private fun speakerToggle(ctx: Context): View {
        val audio = ctx.getSystemService(AudioManager::class.java)
        @Suppress("DEPRECATION")
        val on = audio?.isSpeakerphoneOn == true
        // On is drawn in blue, off in grey, so the two placeholder states tell apart.
        return icon(ctx, if (on) R.drawable.ic_speaker_on else R.drawable.ic_speaker_off, if (on) Color.rgb(0x42, 0xA5, 0xF5) else Color.GRAY, "Speaker") {
            @Suppress("DEPRECATION")
            audio?.isSpeakerphoneOn = !on
            render()
        }
    }

    private fun text(ctx: Context, value: String, sizeSp: Float, color: Int) = TextView(ctx).apply {
        text = value
        textSize = sizeSp
        setTextColor(color)
        setPadding(8, 4, 8, 4)
    }

    private fun icon(ctx: Context, res: Int, tint: Int, onTap: () -> Unit) = ImageView(ctx).apply {
        setImageResource(res)
        setColorFilter(tint)
        layoutParams = ViewGroup.LayoutParams(64, 64)
        setPadding(8, 8, 8, 8)
        setOnClickListener { onTap() }
    }

    /** A control drawn from placeholder art: the [word] under the icon says what it does. */
    private fun icon(ctx: Context, res: Int, tint: Int, word: String, onTap: () -> Unit) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(icon(ctx, res, tint, onTap))
        addView(text(ctx, word, 10f, tint))
        setOnClickListener { onTap() }
    }
}
