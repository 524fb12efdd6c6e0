package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.callanalysis.asr.AsrModelRegistry
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import java.util.Locale

/**
 * Test hook for driving [CallOverlay] on demand via an [ACTION_OVERLAY_TEST] broadcast, without
 * a real call. It issues the same `CallOverlay.show` -> `CallOverlay.updateRisk` ->
 * `CallOverlay.updateTranscript` calls.
 *
 * Intent extras (all optional):
 * - `mode`: "bubble" shows [CallOverlay.DisplayMode.BUBBLE]; anything else shows
 *   [CallOverlay.DisplayMode.EXPANDED].
 * - `band`: "HIGH", "MEDIUM", or "LOW" (case-insensitive); mapped to SCAM, SUSPICIOUS and SAFE.
 *   Absent or unrecognized bands are derived from `score`.
 * - `score`: integer clamped to [0, 100], default 90; passed with each [CallOverlay.updateRisk] call.
 * - `techniques`: comma-separated [Technique] enum names; one [CallOverlay.updateRisk] call is
 *   issued per technique. Unknown names are skipped. Omitting this issues a single update with no
 *   technique.
 * - `transcript`: text passed to [CallOverlay.updateTranscript]; a sample scam line is used otherwise.
 * - `modelswitch`: boolean, default false; attaches a label-only speech-model switch that cycles
 *   through [AsrModelRegistry] counterparts without swapping any ASR engine.
 * - `hide`: boolean; when true calls [CallOverlay.remove] instead of showing anything.
 */
class CallOverlayTestReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "CallAnalysis"
        const val ACTION_OVERLAY_TEST = "ai.garmerix.guardian.OVERLAY_TEST"
        private const val DEFAULT_SCORE = 90
        private const val DEFAULT_TRANSCRIPT =
            "Sir, this is urgent \u2014 your account will be blocked. Please share the OTP now so we can verify and protect it."
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored, so this receiver only ever reacts to the test broadcast.
        if (intent.action != ACTION_OVERLAY_TEST) return
        try {
            val ctx = context.applicationContext
            if (intent.getBooleanExtra("hide", false)) {
                Log.i(TAG, "[OverlayTest] hide")
                CallOverlay.remove()
                return
            }
            // Log the missing overlay permission explicitly so a failed test is not a silent no-op.
            if (!CallOverlay.canShow(ctx)) {
                Log.w(
                    TAG,
                    "[OverlayTest] SYSTEM_ALERT_WINDOW ('draw over other apps') not granted for " +
                        "${ctx.packageName} \u2014 grant it, then retry. Settings.canDrawOverlays=" +
                        Settings.canDrawOverlays(ctx),
                )
                return
            }

            // Clamping happens before resolveBand, so an extra of 150 becomes 100 and -5 becomes 0
            // for both the band and every update.
            val score = intent.getIntExtra("score", DEFAULT_SCORE).coerceIn(0, 100)
            val band = resolveBand(intent.getStringExtra("band"), score)
            val riskLevel = when (band) {
                "HIGH" -> CallOverlay.RiskLevel.SCAM
                "MEDIUM" -> CallOverlay.RiskLevel.SUSPICIOUS
                else -> CallOverlay.RiskLevel.SAFE
            }
            // Locale.ROOT keeps "bubble" matching on locales with unusual case rules. A missing
            // extra falls through to EXPANDED.
            val displayMode = when (intent.getStringExtra("mode")?.uppercase(Locale.ROOT)) {
                "BUBBLE" -> CallOverlay.DisplayMode.BUBBLE
                else -> CallOverlay.DisplayMode.EXPANDED
            }
            val techniques = parseTechniques(intent.getStringExtra("techniques"))
            val transcript = intent.getStringExtra("transcript") ?: DEFAULT_TRANSCRIPT

            Log.i(
                TAG,
                "[OverlayTest] show score=$score band=$band mode=$displayMode techniques=$techniques",
            )
            CallOverlay.show(ctx, displayMode)
            // One risk update per technique, then a single transcript update.
            if (techniques.isEmpty()) {
                CallOverlay.updateRisk(riskLevel, score, latestTechnique = null, scriptLabel = null)
            } else {
                for (technique in techniques) {
                    CallOverlay.updateRisk(
                        level = riskLevel,
                        riskScore = score,
                        latestTechnique = technique,
                        scriptLabel = null,
                    )
                }
            }
            CallOverlay.updateTranscript(transcript)

            if (intent.getBooleanExtra("modelswitch", false)) {
                attachDemoModelSwitch()
            }
        } catch (e: Exception) {
            // Failures are logged here instead of propagating out of onReceive.
            Log.e(TAG, "ai.garmerix.guardian.OVERLAY_TEST failed", e)
        }
    }

    /**
     * Attaches a label-only speech-model switch: each tap moves to the
     * [AsrModelRegistry.counterpartForSwitch] of the currently shown model and refreshes the label.
     * No ASR engine is swapped.
     */
    private fun attachDemoModelSwitch() {
        fun label(
            startModelId: String,
            currentModelId: String,
        ): String {
            // The counterpart is looked up against the start model. When there is none, the label
            // only names the current language and offers no tap target.
            val counterpart = AsrModelRegistry.counterpartForSwitch(currentModelId, startModelId)
            return if (counterpart == null) {
                "Speech: ${AsrModelRegistry.shortLanguageLabel(currentModelId)}"
            } else {
                "${AsrModelRegistry.shortLanguageLabel(currentModelId)} \u00b7 tap for " +
                    AsrModelRegistry.shortLanguageLabel(counterpart.modelId)
            }
        }

        val sessionStartModelId = AsrModelRegistry.HI_SMALL.modelId
        // Model currently shown on the label; updated on each tap.
        var currentDemoModelId = sessionStartModelId
        val initialLabel = label(sessionStartModelId, currentDemoModelId)

        // The tap handler captures the mutable local currentDemoModelId, so each attach starts
        // again from HI_SMALL and keeps its own cycle state.
        CallOverlay.attachModelSwitch(initialLabel) {
            val current = currentDemoModelId
            val destination = AsrModelRegistry.counterpartForSwitch(current, sessionStartModelId)
            // With no counterpart the label stays as it was and the tap does nothing else.
            if (destination == null) {
                Log.w(
                    TAG,
                    "[OverlayTest] no switch counterpart for $current \u2014 ignoring tap",
                )
                return@attachModelSwitch
            }
            currentDemoModelId = destination.modelId
            Log.i(
                TAG,
                "[OverlayTest] speech-model pill tapped \u2014 label now reflects ${destination.modelId} (NO real ASR swap in this path)",
            )
            CallOverlay.updateModelSwitch(
                label(sessionStartModelId, currentDemoModelId),
                true,
            )
        }
        Log.i(TAG, "[OverlayTest] speech-model switch pill attached (demo only \u2014 label cycles, no ASR engine to swap)")
    }

    /**
     * Returns an explicit HIGH/MEDIUM/LOW band when given; otherwise derives it from the score
     * (65 and above HIGH, 30..64 MEDIUM, below 30 LOW), logging a warning for unrecognized bands.
     */
    private fun resolveBand(explicit: String?, score: Int): String {
        // Trimming and uppercasing with Locale.ROOT make " high " and "High" match whatever the
        // device locale is. The `return` inside `let` leaves resolveBand itself, so a valid
        // explicit band wins even when it disagrees with the score.
        explicit?.trim()?.uppercase(Locale.ROOT)?.let {
            when (it) {
                "HIGH", "MEDIUM", "LOW" -> return it
            }
        }
        if (!explicit.isNullOrBlank()) {
            Log.w(
                TAG,
                "[OverlayTest] unrecognized band '$explicit' \u2014 deriving from score=$score instead",
            )
        }
        // Thresholds use the clamped score: 65 gives HIGH, 64 and 30 give MEDIUM, 29 gives LOW.
        return when {
            score >= ConversationRiskEngine.HIGH_THRESHOLD -> "HIGH"
            score >= ConversationRiskEngine.MEDIUM_THRESHOLD -> "MEDIUM"
            else -> "LOW"
        }
    }

    private fun parseTechniques(raw: String?): List<Technique> {
        if (raw.isNullOrBlank()) return emptyList()
        // Tokens are matched case-insensitively, and blank ones such as the middle of "a,,b" are
        // dropped. Duplicates are kept, so a repeated name issues a repeated risk update.
        return raw.split(",").mapNotNull { token ->
            val name = token.trim().uppercase(Locale.ROOT)
            if (name.isEmpty()) return@mapNotNull null
            try {
                // valueOf throws for names that aren't constants; catching that turns the token
                // into a logged skip, not a failed broadcast.
                Technique.valueOf(name)
            } catch (_: Throwable) {
                Log.w(TAG, "[OverlayTest] unrecognized technique '$name' \u2014 skipping")
                null
            }
        }
    }
}
