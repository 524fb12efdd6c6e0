/*
 * Keeps call-analysis state in memory as StateFlows and mirrors the parts that must survive a
 * restart into one private SharedPreferences file. ensureLoaded fills the flows from preferences
 * once, under a lock. saveReport, delete and clearAll call it before they change the report list,
 * so a change never starts from the empty initial list. Reports are flattened from PostCallReport
 * into StoredCallReport, kept newest first, capped at MAX_STORED and rewritten as one JSON array
 * string after each change. Any recording file whose report leaves the list is removed through
 * CallRecorder.deleteFile.
 */
package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.protection.ProtectionState
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single source of truth for Call Analysis state: the runtime issue reported
 * for the call-analysis listener, the analyzed-calls count, the user's
 * call-analysis settings, and the stored [PostCallReport] history.
 *
 * Deleting a report also deletes its linked audio recording file, synchronously
 * on the calling thread.
 */
object CallAnalysisRepository {
    /**
     * All keys below live in the single preferences file named here, so clearAll can remove report
     * data without touching the settings keys.
     */
    private const val PREFS_NAME = "guardian_callanalysis_prefs"
    private const val KEY_REPORTS = "reports_json"
    private const val KEY_ANALYZED_CALLS = "analyzed_calls_count"
    private const val KEY_AUTO_SPEAKER = "auto_speaker_on_call"
    private const val KEY_LANGUAGE = "recognition_language"
    private const val KEY_MIC_PROBE_DIAGNOSTIC = "mic_probe_diagnostic_enabled"
    /**
     * Upper bound on stored reports. saveReport keeps the newest MAX_STORED and deletes the
     * recording files of any it drops.
     */
    private const val MAX_STORED = 50
    private const val TAG = "CallAnalysis"

    /**
     * Guards the one-time load and every read-modify-write of the report list and the
     * analyzed-calls counter. Without it, two concurrent saves could each prepend to the same old
     * list and lose a report.
     */
    private val lock = Any()

    /**
     * Volatile so the unlocked fast-path check in ensureLoaded sees a true written by another
     * thread, together with the flow values assigned before it.
     */
    @Volatile
    private var loaded = false

    /**
     * Newest report at index 0. saveReport prepends, and trimming drops from the tail.
     */
    private val _reports = MutableStateFlow<List<StoredCallReport>>(emptyList())
    val reports: StateFlow<List<StoredCallReport>> = _reports.asStateFlow()

    /**
     * Counts only saved reports where live analysis ran and isTest is false. It is reset only by
     * clearAll.
     */
    private val _analyzedCallsCount = MutableStateFlow(0)
    val analyzedCallsCount: StateFlow<Int> = _analyzedCallsCount.asStateFlow()

    /**
     * A plain-language reason the call-analysis listener can't do its job,
     * if one is known. null = no known issue.
     */
    private val _runtimeIssue = MutableStateFlow<String?>(null)
    val runtimeIssue: StateFlow<String?> = _runtimeIssue.asStateFlow()

    /**
     * Only held in memory. Passing null clears the issue, and a process restart also clears it.
     */
    fun setRuntimeIssue(message: String?) {
        _runtimeIssue.value = message
    }

    /**
     * Whether to route a newly-detected call's audio through the loudspeaker.
     * Default ON. Persisted in SharedPreferences.
     */
    private val _autoSpeakerEnabled = MutableStateFlow(true)
    val autoSpeakerEnabled: StateFlow<Boolean> = _autoSpeakerEnabled.asStateFlow()

    /**
     * The user's chosen recognition language. Default AUTO_MULTI. Persisted in
     * SharedPreferences by enum name.
     */
    private val _languageOption = MutableStateFlow(RecognitionLanguageOption.AUTO_MULTI)
    val languageOption: StateFlow<RecognitionLanguageOption> = _languageOption.asStateFlow()

    /**
     * Developer-only toggle for the microphone probe diagnostic during a call.
     * Default OFF. Persisted in SharedPreferences, same shape as [setAutoSpeakerEnabled].
     */
    private val _micProbeDiagnosticEnabled = MutableStateFlow(false)
    val micProbeDiagnosticEnabled: StateFlow<Boolean> = _micProbeDiagnosticEnabled.asStateFlow()

    /**
     * Which recognizer mode is currently running for an in-progress call,
     * or null if none is running. Not persisted.
     */
    private val _activeRecognizerMode = MutableStateFlow<ActiveRecognizerMode?>(null)
    val activeRecognizerMode: StateFlow<ActiveRecognizerMode?> = _activeRecognizerMode.asStateFlow()

    /**
     * The flow is updated before the write, so observers see the new value even if persisting
     * fails. apply() writes to disk asynchronously and does not report errors.
     */
    fun setAutoSpeakerEnabled(context: Context, enabled: Boolean) {
        _autoSpeakerEnabled.value = enabled
        try {
            prefs(context).edit().putBoolean(KEY_AUTO_SPEAKER, enabled).apply()
        } catch (t: Throwable) {
            Log.w(TAG, "[CallAnalysisRepository] failed to persist auto-speaker setting", t)
        }
    }

    /**
     * Stores option.name, which ensureLoaded turns back with valueOf. Renaming an enum constant
     * would make an older stored value fall back to AUTO_MULTI.
     */
    fun setLanguageOption(context: Context, option: RecognitionLanguageOption) {
        _languageOption.value = option
        try {
            prefs(context).edit().putString(KEY_LANGUAGE, option.name).apply()
        } catch (t: Throwable) {
            Log.w(TAG, "[CallAnalysisRepository] failed to persist recognition language", t)
        }
    }

    /**
     * Where the currently-selected language came from, for display next
     * to it: "user setting" if a language was ever explicitly stored,
     * otherwise (including when the prefs can't be read) "default".
     */
    fun languageSource(context: Context): String {
        return try {
            if (prefs(context).contains(KEY_LANGUAGE)) "user setting" else "default"
        } catch (t: Throwable) {
            "default"
        }
    }

    /**
     * Same order as the other setters: the in-memory flow first, then a best-effort write that
     * only logs a failure.
     */
    fun setMicProbeDiagnosticEnabled(context: Context, enabled: Boolean) {
        _micProbeDiagnosticEnabled.value = enabled
        try {
            prefs(context).edit().putBoolean(KEY_MIC_PROBE_DIAGNOSTIC, enabled).apply()
        } catch (t: Throwable) {
            Log.w(TAG, "[CallAnalysisRepository] failed to persist mic-probe-diagnostic setting", t)
        }
    }

    /**
     * Not written to preferences, so the value lasts only while the process lives.
     */
    fun setActiveRecognizerMode(mode: ActiveRecognizerMode?) {
        _activeRecognizerMode.value = mode
    }

    /**
     * Goes through applicationContext, so any Context resolves the same preferences file.
     */
    private fun prefs(context: Context): SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Idempotent; call before reading [reports]/[analyzedCallsCount],
     * e.g. at the top of the screen composable that displays them. */
    fun ensureLoaded(context: Context) {
        // Fast path: once loading has finished, later calls return without taking the lock.
        if (loaded) return
        synchronized(lock) {
            // Checked again inside the lock because another thread may have finished loading while
            // this one waited.
            if (!loaded) {
                val p = prefs(context)
                // Each field is read in its own try, so a bad value falls back to that field's
                // default alone. For example, a key stored with another type makes
                // SharedPreferences throw ClassCastException, and the other fields still load.
                _analyzedCallsCount.value = try {
                    p.getInt(KEY_ANALYZED_CALLS, 0)
                } catch (t: Throwable) {
                    0
                }
                _reports.value = try {
                    // decodeAll throws JSONException on malformed JSON. The whole history then
                    // loads as an empty list rather than crashing.
                    decodeAll(p.getString(KEY_REPORTS, null))
                } catch (t: Throwable) {
                    emptyList()
                }
                _autoSpeakerEnabled.value = try {
                    p.getBoolean(KEY_AUTO_SPEAKER, true)
                } catch (t: Throwable) {
                    true
                }
                _micProbeDiagnosticEnabled.value = try {
                    p.getBoolean(KEY_MIC_PROBE_DIAGNOSTIC, false)
                } catch (t: Throwable) {
                    false
                }
                // valueOf throws for a name that matches no constant, and that case lands on
                // AUTO_MULTI like a missing key.
                _languageOption.value = try {
                    p.getString(KEY_LANGUAGE, null)
                        ?.let { RecognitionLanguageOption.valueOf(it) }
                        ?: RecognitionLanguageOption.AUTO_MULTI
                } catch (t: Throwable) {
                    RecognitionLanguageOption.AUTO_MULTI
                }
                // Set only after every flow is filled, so a caller that skips the lock never sees
                // a half-loaded state.
                loaded = true
            }
        }
    }

    /**
     * Computed on demand rather than stored, so it always reflects the
     * current permissions and call state.
     *
     * [ProtectionState.isProtectionActive] is checked first and
     * short-circuits to [LiveStatus.OFF_PROTECTION_PAUSED] before anything
     * else is considered.
     */
    fun computeLiveStatus(context: Context): LiveStatus = when {
        // Conditions are tested in order and the first failure wins. For example, with protection
        // active, both permissions granted and a recognizer available, but the call on the
        // earpiece, the result is OFF_NOT_ON_SPEAKER. It is LISTENING only when all six checks
        // pass.
        !ProtectionState.isProtectionActive(context) -> LiveStatus.OFF_PROTECTION_PAUSED
        !CallStateWatcher.hasRecordAudioPermission(context) -> LiveStatus.OFF_RECORD_AUDIO_DENIED
        !CallStateWatcher.hasPhoneStatePermission(context) -> LiveStatus.OFF_PHONE_STATE_DENIED
        !LiveTranscriber.isAnyAvailable(context) -> LiveStatus.OFF_ASR_UNAVAILABLE
        !CallStateWatcher.callActive.value -> LiveStatus.OFF_NO_ACTIVE_CALL
        !CallStateWatcher.speakerOn.value -> LiveStatus.OFF_NOT_ON_SPEAKER
        else -> LiveStatus.LISTENING
    }

    /** Called once per saved, non-test report whose
     * [PostCallReport.liveAnalysisRan] was true. */
    private fun recordAnalyzedCall(context: Context) {
        // The increment runs under the lock so concurrent saves cannot read the same old value.
        // For example, with a count of 4, two saves give 6 rather than 5.
        synchronized(lock) {
            val next = _analyzedCallsCount.value + 1
            _analyzedCallsCount.value = next
            try {
                prefs(context).edit().putInt(KEY_ANALYZED_CALLS, next).apply()
            } catch (t: Throwable) {
                Log.w(TAG, "[CallAnalysisRepository] failed to persist analyzed-calls count", t)
            }
        }
    }

    fun saveReport(context: Context, report: PostCallReport) {
        // Loads first so that prepending below builds on the stored history. Otherwise the first
        // save after launch would overwrite it with a one-item list.
        ensureLoaded(context)
        // test-started reports aren't real calls — don't count them toward
        // the persisted analyzed-calls counter. They are still stored in
        // reports (with isTest=true) so they can be labeled.
        if (report.liveAnalysisRan && !report.isTest) recordAnalyzedCall(context)
        // Enum values are stored by name and nested results are flattened to plain strings and
        // numbers, so the stored form can round-trip through JSON.
        val stored = StoredCallReport(
            id = report.id,
            startedAtMillis = report.startedAtMillis,
            endedAtMillis = report.endedAtMillis,
            transcript = report.transcript,
            matchedCategories = report.categoryResults.filter { it.matched }.map {
                // Only matched categories are kept, with duplicate phrases removed.
                // totalCategoriesChecked counts every result, so 8 results with 2 matched log as
                // categories=2/8.
                StoredCategoryHit(
                    category = it.category.name,
                    phrases = it.matches.map { m -> m.phrase }.distinct(),
                    explanation = it.explanation,
                )
            },
            totalCategoriesChecked = report.categoryResults.size,
            entities = report.entities.map {
                // The entity type is kept as its enum name. A null note is written as JSON null
                // and read back as null.
                StoredEntity(type = it.type.name, text = it.text, note = it.note)
            },
            matchedPhrases = report.matchedPhrases,
            escalatedDuringCall = report.escalatedDuringCall,
            liveAnalysisRan = report.liveAnalysisRan,
            notRunReason = report.notRunReason,
            recordingFilePath = report.recordingFilePath,
            recordingDurationMillis = report.recordingDurationMillis,
            techniqueTimeline = report.techniqueTimeline.map { hit ->
                val def = SocialEngineeringTechniques.definitionFor(hit.technique)
                // Display name and explanation are copied from the technique definition at save
                // time. Stored reports keep that text even if the definitions change later.
                StoredTechniqueHit(
                    technique = hit.technique.name,
                    displayName = def.displayName,
                    explanation = def.explanation,
                    phrase = hit.phrase,
                    atMillis = hit.atMillis,
                    matchedPhrases = hit.matchedPhrases,
                )
            },
            finalRiskScore = report.finalRiskScore,
            finalRiskBand = report.finalRiskBand.name,
            suspectedScriptDisplayName = report.suspectedScript?.displayName,
            suspectedScriptConfidence = report.suspectedScript?.confidence ?: 0f,
            isTest = report.isTest,
            // which recognizer mode the session ran in; null if none was recorded.
            recognizerMode = report.recognizerMode?.name,
            asrEngine = report.asrEngine,
            asrModelId = report.asrModelId,
            stopReason = report.stopReason,
            noAudioCaptured = report.noAudioCaptured,
            audioCapturedNoSpeech = report.audioCapturedNoSpeech,
        )
        synchronized(lock) {
            // Example: with 50 stored reports, combined holds 51. next keeps the new report plus
            // the 49 newest old ones, and the oldest has its recording file deleted below.
            val combined = listOf(stored) + _reports.value
            val next = combined.take(MAX_STORED)
            // Files are deleted only for entries that fall off the end. Kept reports still point
            // at their recordings.
            combined.drop(MAX_STORED).forEach { dropped ->
                dropped.recordingFilePath?.let { CallRecorder.deleteFile(it) }
            }
            _reports.value = next
            // Persisted inside the lock so preference writes happen in the same order as list
            // updates, and the file matches the latest list.
            persist(context, next)
        }
        // Logcat marker so the report-save flow can be traced; fires for
        // both real calls and test reports, distinguished by `isTest`.
        Log.i(
            TAG,
            "[CallAnalysisRepository] report saved id=${stored.id} isTest=${stored.isTest} " +
                    "categories=${stored.matchedCategories.size}/${stored.totalCategoriesChecked} " +
                    "escalated=${stored.escalatedDuringCall} recorded=${stored.recordingFilePath != null} " +
                    "recordingDurationMs=${stored.recordingDurationMillis} recognizerMode=${stored.recognizerMode}"
        )
    }

    /**
     * Removes one report. If it has a linked recording file, that file is
     * deleted too, since otherwise it would be orphaned on disk with no
     * remaining report pointing at it.
     */
    fun delete(context: Context, id: String) {
        ensureLoaded(context)
        synchronized(lock) {
            // Only the recording of the first entry with this id is removed, and the result of
            // deleteFile is only logged. An unknown id deletes no file.
            _reports.value.firstOrNull { it.id == id }?.recordingFilePath?.let { path ->
                val deleted = CallRecorder.deleteFile(path)
                Log.i(TAG, "[CallAnalysisRepository] deleted recording file for report $id: $deleted")
            }
            // Removes every entry with this id. An unknown id leaves the list unchanged, and it is
            // still written back.
            val next = _reports.value.filterNot { it.id == id }
            _reports.value = next
            persist(context, next)
        }
    }

    /**
     * Removes every saved report and every linked recording file along with
     * it. The analyzed-calls counter is reset too.
     */
    fun clearAll(context: Context) {
        ensureLoaded(context)
        synchronized(lock) {
            // Recording files are deleted before the list is emptied, while the paths are still
            // reachable.
            _reports.value.forEach { report ->
                report.recordingFilePath?.let { CallRecorder.deleteFile(it) }
            }
            _reports.value = emptyList()
            _analyzedCallsCount.value = 0
            try {
                // Only the reports and the counter are reset. The auto-speaker, language and
                // mic-probe settings stay stored.
                prefs(context).edit()
                    .remove(KEY_REPORTS)
                    .putInt(KEY_ANALYZED_CALLS, 0)
                    .apply()
            } catch (t: Throwable) {
                Log.w(TAG, "[CallAnalysisRepository] failed to clear stored call-analysis data", t)
            }
            Log.i(TAG, "[CallAnalysisRepository] cleared all reports and recordings")
        }
    }

    /**
     * Rewrites the whole JSON array on every change rather than patching it. A failed write leaves
     * the in-memory list ahead of what is on disk.
     */
    private fun persist(context: Context, entries: List<StoredCallReport>) {
        try {
            prefs(context).edit().putString(KEY_REPORTS, encodeAll(entries)).apply()
        } catch (t: Throwable) {
            Log.w(TAG, "[CallAnalysisRepository] failed to persist call reports", t)
        }
    }

    /**
     * Nullable fields are written as JSONObject.NULL, so each key is always present. decodeAll
     * tells null apart with isNull.
     */
    private fun encodeAll(entries: List<StoredCallReport>): String {
        val arr = JSONArray()
        entries.forEach { item ->
            arr.put(JSONObject().apply {
                put("id", item.id)
                put("startedAtMillis", item.startedAtMillis)
                put("endedAtMillis", item.endedAtMillis)
                put("transcript", item.transcript)
                put("matchedCategories", JSONArray(item.matchedCategories.map { hit ->
                    JSONObject().apply {
                        put("category", hit.category)
                        put("phrases", JSONArray(hit.phrases))
                        put("explanation", hit.explanation)
                    }
                }))
                put("totalCategoriesChecked", item.totalCategoriesChecked)
                put("entities", JSONArray(item.entities.map { entity ->
                    JSONObject().apply {
                        put("type", entity.type)
                        put("text", entity.text)
                        // Writes JSON null rather than leaving the key out. decodeAll's isNull
                        // treats both the same.
                        put("note", entity.note ?: JSONObject.NULL)
                    }
                }))
                put("matchedPhrases", JSONArray(item.matchedPhrases))
                put("escalatedDuringCall", item.escalatedDuringCall)
                put("liveAnalysisRan", item.liveAnalysisRan)
                put("notRunReason", item.notRunReason ?: JSONObject.NULL)
                put("recordingFilePath", item.recordingFilePath ?: JSONObject.NULL)
                // A missing duration stays null on reload rather than becoming 0, because
                // decodeAll checks isNull before optLong.
                put("recordingDurationMillis", item.recordingDurationMillis ?: JSONObject.NULL)
                put("techniqueTimeline", JSONArray(item.techniqueTimeline.map { hit ->
                    JSONObject().apply {
                        put("technique", hit.technique)
                        put("displayName", hit.displayName)
                        put("explanation", hit.explanation)
                        put("phrase", hit.phrase)
                        put("atMillis", hit.atMillis)
                        put("matchedPhrases", JSONArray(hit.matchedPhrases))
                    }
                }))
                put("finalRiskScore", item.finalRiskScore)
                put("finalRiskBand", item.finalRiskBand)
                put("suspectedScriptDisplayName", item.suspectedScriptDisplayName ?: JSONObject.NULL)
                // Decoded with optDouble and converted back to Float, with a default of 0.0 when
                // the key is missing.
                put("suspectedScriptConfidence", item.suspectedScriptConfidence)
                put("noAudioCaptured", item.noAudioCaptured)
                put("audioCapturedNoSpeech", item.audioCapturedNoSpeech)
                put("isTest", item.isTest)
                put("recognizerMode", item.recognizerMode ?: JSONObject.NULL)
                put("asrEngine", item.asrEngine ?: JSONObject.NULL)
                put("asrModelId", item.asrModelId ?: JSONObject.NULL)
                put("stopReason", item.stopReason ?: JSONObject.NULL)
            })
        }
        return arr.toString()
    }

    /**
     * Reads what encodeAll writes, and also tolerates records that lack newer keys. Each opt call
     * returns "", 0, false or the given default for a missing key.
     */
    private fun decodeAll(raw: String?): List<StoredCallReport> {
        // Both a missing preference and an empty string give an empty history without parsing.
        if (raw.isNullOrBlank()) return emptyList()
        val arr = JSONArray(raw)
        val result = mutableListOf<StoredCallReport>()
        for (i in 0 until arr.length()) {
            // getJSONObject throws if an element is not an object. That aborts the whole decode,
            // and ensureLoaded turns it into an empty list.
            val obj = arr.getJSONObject(i)
            val matchedCategories = obj.optJSONArray("matchedCategories")?.let { cats ->
                (0 until cats.length()).map { j ->
                    val hit = cats.getJSONObject(j)
                    // A missing phrases array gives an empty list for that category rather than
                    // failing the record.
                    val phrasesArr = hit.optJSONArray("phrases")
                    StoredCategoryHit(
                        category = hit.optString("category"),
                        phrases = if (phrasesArr != null) (0 until phrasesArr.length()).map { k -> phrasesArr.getString(k) }
                        else emptyList(),
                        explanation = hit.optString("explanation"),
                    )
                }
            } ?: emptyList()
            val entities = obj.optJSONArray("entities")?.let { ents ->
                (0 until ents.length()).map { j ->
                    val e = ents.getJSONObject(j)
                    // isNull is true both for a missing key and for JSON null, so either case
                    // gives a null note.
                    StoredEntity(
                        type = e.optString("type"),
                        text = e.optString("text"),
                        note = if (e.isNull("note")) null else e.optString("note"),
                    )
                }
            } ?: emptyList()
            // fields missing from older records default safely via the `.optX` calls.
            val techniqueTimeline = obj.optJSONArray("techniqueTimeline")?.let { arrTl ->
                (0 until arrTl.length()).map { j ->
                    val hit = arrTl.getJSONObject(j)
                    // Records without matchedPhrases fall back to treating the
                    // surfaced phrase as the one and only match.
                    val phrase = hit.optString("phrase")
                    // When matchedPhrases is missing, the list becomes just the single phrase. For
                    // example, a hit with phrase "act now" gets matchedPhrases ["act now"].
                    val matchedPhrasesArr = hit.optJSONArray("matchedPhrases")
                    StoredTechniqueHit(
                        technique = hit.optString("technique"),
                        displayName = hit.optString("displayName"),
                        explanation = hit.optString("explanation"),
                        phrase = phrase,
                        atMillis = hit.optLong("atMillis"),
                        matchedPhrases = matchedPhrasesArr?.let { a -> (0 until a.length()).map { k -> a.getString(k) } }
                            ?: listOf(phrase),
                    )
                }
            } ?: emptyList()
            // A record without an id gets a fresh random UUID on each load. That id only stays
            // fixed after a later persist writes it back.
            result.add(
                StoredCallReport(
                    id = obj.optString("id", UUID.randomUUID().toString()),
                    startedAtMillis = obj.optLong("startedAtMillis"),
                    endedAtMillis = obj.optLong("endedAtMillis"),
                    transcript = obj.optString("transcript"),
                    matchedCategories = matchedCategories,
                    totalCategoriesChecked = obj.optInt("totalCategoriesChecked"),
                    entities = entities,
                    matchedPhrases = strList(obj, "matchedPhrases"),
                    escalatedDuringCall = obj.optBoolean("escalatedDuringCall"),
                    liveAnalysisRan = obj.optBoolean("liveAnalysisRan"),
                    notRunReason = if (obj.isNull("notRunReason")) null else obj.optString("notRunReason"),
                    recordingFilePath = if (obj.isNull("recordingFilePath")) null else obj.optString("recordingFilePath"),
                    recordingDurationMillis = if (obj.isNull("recordingDurationMillis")) null else obj.optLong("recordingDurationMillis"),
                    techniqueTimeline = techniqueTimeline,
                    // default safely (LOW / null / 0 confidence / false) when
                    // these fields are absent.
                    finalRiskScore = obj.optInt("finalRiskScore", 0),
                    finalRiskBand = obj.optString("finalRiskBand", "LOW"),
                    suspectedScriptDisplayName = if (!obj.isNull("suspectedScriptDisplayName"))
                        obj.optString("suspectedScriptDisplayName").takeIf { it.isNotBlank() }
                    else null,
                    suspectedScriptConfidence = obj.optDouble("suspectedScriptConfidence", 0.0).toFloat(),
                    noAudioCaptured = obj.optBoolean("noAudioCaptured", false),
                    audioCapturedNoSpeech = obj.optBoolean("audioCapturedNoSpeech", false),
                    isTest = obj.optBoolean("isTest", false),
                    recognizerMode = if (!obj.isNull("recognizerMode")) {
                        // Blank strings become null, so an empty value from optString is never
                        // kept as a real mode, engine, model id or stop reason.
                        obj.optString("recognizerMode").takeIf { it.isNotBlank() }
                    } else null,
                    asrEngine = if (!obj.isNull("asrEngine")) {
                        obj.optString("asrEngine").takeIf { it.isNotBlank() }
                    } else null,
                    asrModelId = if (!obj.isNull("asrModelId")) {
                        obj.optString("asrModelId").takeIf { it.isNotBlank() }
                    } else null,
                    stopReason = if (!obj.isNull("stopReason")) {
                        obj.optString("stopReason").takeIf { it.isNotBlank() }
                    } else null,
                )
            )
        }
        return result
    }

    /**
     * A missing key gives an empty list. getString throws for an element that is not a string, and
     * that aborts the whole decode.
     */
    private fun strList(obj: JSONObject, key: String): List<String> {
        val arr = obj.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }
    }
}
