package ai.garmerix.guardian.callanalysis.asr

import ai.garmerix.guardian.callanalysis.CallAnalysisRepository
import ai.garmerix.guardian.callanalysis.RecognitionLanguageOption
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persisted selection for the on-device ASR model, plus the most recent perf snapshot.
 *
 * The selection is read on first access and written only when explicitly changed.
 */
object AsrSettings {
    private const val TAG = "CallAnalysis"

    private const val PREFS_NAME = "guardian_callanalysis_prefs"

    private const val KEY_ASR_MODEL_ID = "asr_model_id"
    private val lock = Any()

    @Volatile private var loaded = false

    /**
     * Until ensureLoaded runs, readers see BIG_EN_IN rather than the persisted choice.
     */
    private val _selectedModelId = MutableStateFlow(AsrModelRegistry.BIG_EN_IN.modelId)
    val selectedModelId: StateFlow<String> = _selectedModelId.asStateFlow()

    private val _lastPerf = MutableStateFlow<AsrPerfSnapshot?>(null)
    val lastPerf: StateFlow<AsrPerfSnapshot?> = _lastPerf.asStateFlow()

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE,
        )

    fun ensureLoaded(context: Context) {
        if (loaded) return
        synchronized(lock) {
            // Re-checked under the lock so concurrent first callers read prefs only once.
            if (loaded) return
            // A prefs failure becomes null, which resolveOrDefault maps to the default model.
            val saved = runCatching { prefs(context).getString(KEY_ASR_MODEL_ID, null) }
                .getOrNull()
            // The value is published before loaded is set, so a caller that sees loaded on the
            // volatile fast path also sees the restored id.
            _selectedModelId.value = AsrModelRegistry.resolveOrDefault(saved).modelId
            loaded = true
        }
    }

    fun setSelectedModelId(
        context: Context,
        modelId: String,
    ) {
        // Reject ids the registry does not know.
        if (AsrModelRegistry.specFor(modelId) == null) {
            Log.w(TAG, "[AsrSettings] ignoring setSelectedModelId with unknown modelId=$modelId")
            return
        }
        // Memory is updated before persisting, so a failed write keeps the choice for this process
        // but it is lost on the next load.
        _selectedModelId.value = modelId
        runCatching {
            // apply() commits asynchronously and does not report disk errors here.
            prefs(context).edit().putString(KEY_ASR_MODEL_ID, modelId).apply()
        }.onFailure { t ->
            Log.w(TAG, "[AsrSettings] failed to persist selected ASR model", t)
        }
        Log.i(TAG, "[AsrSettings] selected model -> $modelId")
    }

    fun recordPerf(snapshot: AsrPerfSnapshot) {
        // Each call replaces the previous snapshot; no history is kept.
        _lastPerf.value = snapshot
    }

    /**
     * Snapshot of the manual model selection as a factory-ready [AsrSelection], using the model's
     * first language. Falls back to `BIG_EN_IN` for an unknown id. Callers layer
     * [languageAwareSelectionFor] on top to switch models for HINDI.
     */
    fun currentSelection(): AsrSelection {
        // languages.first() requires every spec to list at least one language, or it throws.
        val spec = AsrModelRegistry.specFor(_selectedModelId.value) ?: AsrModelRegistry.BIG_EN_IN
        return AsrSelection(
            engine = spec.engine,
            modelId = spec.modelId,
            language = spec.languages.first(),
        )
    }

    /**
     * True iff a [LIVE_CALL_MODEL_OVERRIDE_FLAG_NAME] flag file exists in the app's external files
     * directory. It lets [selectionForLiveCall] keep the big EN/IN model instead of downgrading.
     */
    fun isLiveCallModelOverrideForced(context: Context): Boolean =
        try {
            // getExternalFilesDir returns null when external storage is unavailable, which counts
            // as no flag.
            context.getExternalFilesDir(null)
                ?.let { File(it, LIVE_CALL_MODEL_OVERRIDE_FLAG_NAME) }
                ?.exists() == true
        } catch (t: Throwable) {
            // A flag-read fault must not propagate; fall back to the default (downgrade).
            Log.w(TAG, "[AsrSettings] isLiveCallModelOverrideForced() check threw", t)
            false
        }

    /**
     * The selection live-call recording should use.
     *
     * The language layering is applied first via [languageAwareSelectionFor]; only when that lands
     * on `BIG_EN_IN` is the model downgraded to `SMALL_EN_IN`, unless
     * [isLiveCallModelOverrideForced] reports the override flag.
     */
    fun selectionForLiveCall(context: Context): Pair<AsrSelection, LiveCallModelDecision> {
        CallAnalysisRepository.ensureLoaded(context)
        // Language layering runs before the downgrade gate, so HINDI or AUTO_MULTI yields HI_SMALL
        // and the gate reports UNCHANGED. With INDIAN_ENGLISH, BIG_EN_IN selected and no flag
        // file, the result is SMALL_EN_IN with DOWNGRADED_FOR_RTF.
        val languageAware =
            languageAwareSelectionFor(
                requested = currentSelection(),
                language = CallAnalysisRepository.languageOption.value,
            )
        return liveCallSelectionFor(
            requested = languageAware,
            overrideForced = isLiveCallModelOverrideForced(context),
        )
    }

    /**
     * Selection for the detection test flow: the language-aware selection without the live-call
     * model downgrade applied by [selectionForLiveCall].
     */
    fun selectionForTestDetection(context: Context): AsrSelection {
        ensureLoaded(context)
        CallAnalysisRepository.ensureLoaded(context)
        return languageAwareSelectionFor(
            requested = currentSelection(),
            language = CallAnalysisRepository.languageOption.value,
        )
    }

    /** Outcome of [selectionForLiveCall]. */
    enum class LiveCallModelDecision {
        /** Big EN/IN requested but downgraded to SMALL_EN_IN for real-time factor. */
        DOWNGRADED_FOR_RTF,

        /** Big EN/IN requested and honoured because the override flag is present. */
        OVERRIDE_FORCED_BIG,

        /** Requested model is not big EN/IN — the gate does not apply. */
        UNCHANGED,
    }

    /**
     * Pure rule, unit-testable without a Context or the flag file. See [selectionForLiveCall] for
     * the decision.
     */
    internal fun liveCallSelectionFor(
        requested: AsrSelection,
        overrideForced: Boolean,
    ): Pair<AsrSelection, LiveCallModelDecision> =
        when {
            // Only BIG_EN_IN is gated; the override flag is consulted only after that match.
            requested.modelId != AsrModelRegistry.BIG_EN_IN.modelId ->
                requested to LiveCallModelDecision.UNCHANGED

            overrideForced -> requested to LiveCallModelDecision.OVERRIDE_FORCED_BIG

            else ->
                AsrModelRegistry.SMALL_EN_IN.let { small ->
                    AsrSelection(
                        engine = small.engine,
                        modelId = small.modelId,
                        language = small.languages.first(),
                    ) to LiveCallModelDecision.DOWNGRADED_FOR_RTF
                }
        }

    /**
     * Picks the recognition model that matches the user's language preference, given the model
     * they selected in Call Analysis settings.
     *
     *  - `INDIAN_ENGLISH` → respect the user's chosen model as-is.
     *  - `HINDI` / `AUTO_MULTI` → use the `HI_SMALL` model unless it is already selected.
     */
    internal fun languageAwareSelectionFor(
        requested: AsrSelection,
        language: RecognitionLanguageOption,
    ): AsrSelection =
        when (language) {
            RecognitionLanguageOption.INDIAN_ENGLISH -> requested
            RecognitionLanguageOption.HINDI,
            RecognitionLanguageOption.AUTO_MULTI,
            ->
                if (requested.modelId == AsrModelRegistry.HI_SMALL.modelId) {
                    // An existing HI_SMALL selection is returned unchanged, keeping its language
                    // instead of resetting to the first one.
                    requested
                } else {
                    AsrModelRegistry.HI_SMALL.let { hi ->
                        AsrSelection(
                            engine = hi.engine,
                            modelId = hi.modelId,
                            language = hi.languages.first(),
                        )
                    }
                }
        }

    /**
     * Only the file's presence matters; its contents are never read.
     */
    const val LIVE_CALL_MODEL_OVERRIDE_FLAG_NAME = "force-live-call-user-model"
}
