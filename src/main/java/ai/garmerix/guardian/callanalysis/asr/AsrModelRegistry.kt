package ai.garmerix.guardian.callanalysis.asr

import ai.garmerix.guardian.callanalysis.BigModelProvisioner
import android.content.Context
import java.io.File

/**
 * Single source of truth for every ASR model the app knows about.
 *
 * Handles the lifecycle concerns the individual engines should NOT
 * care about:
 *  - Where does this model live on disk? ([installedDir])
 *  - Is it fully extracted / ready to load? ([isReady])
 *  - Is there a staged zip waiting to be unzipped? ([stagedZip])
 *  - How do we unzip a zip we staged ourselves? ([install])
 *  - What is the "pair" of a given model? ([counterpartForSwitch])
 *
 * Layout convention for the three currently-supported models:
 *
 * ```
 * (managed by BigModelProvisioner)                          ← BIG_EN_IN
 * filesDir/vosk-hi/vosk-model-small-hi-0.22/{am,conf,...}   ← HI_SMALL
 * assets (bundled)                                          ← SMALL_EN_IN
 * ```
 *
 * BIG_EN_IN's layout and install are delegated to [BigModelProvisioner].
 * This registry is a thin dispatcher on top.
 */
object AsrModelRegistry {

    // Base URL for model downloads; must end with "/". Each model resolves to
    // this base + its filename in DOWNLOAD_FILENAMES. While it still contains
    // the REPLACE-ME / .invalid marker, isDownloadConfigured() returns false.
    const val MODEL_DOWNLOAD_BASE_URL =
        "https://REPLACE-ME-NOT-HOSTED-YET.invalid/asr-models/"

    // ---------------------------- catalogue ----------------------------

    /** Small English-India model, bundled in assets. */
    val SMALL_EN_IN = AsrModelSpec(
        engine = AsrEngineId.VOSK,
        modelId = "vosk-small-en-in-0.4",
        displayName = "Small (English, India) — 35MB, bundled, default-safe fallback",
        languages = setOf(AsrLanguageMode.ENGLISH_IN),
        approxDiskBytes = 35_000_000L,
        bundledInAssets = true,
        integrityFiles = emptyList(),
    )

    /** Big English-India model (Vosk 0.5) — better names / brands / rare words. */
    val BIG_EN_IN = AsrModelSpec(
        engine = AsrEngineId.VOSK,
        modelId = "vosk-en-in-0.5",
        displayName = "Big (English, India) — 926MB, high accuracy",
        languages = setOf(AsrLanguageMode.ENGLISH_IN),
        approxDiskBytes = 926_000_000L,
        bundledInAssets = false,
        // Relative to the unzipped model root.
        integrityFiles = listOf("am/final.mdl", "conf/model.conf"),
    )

    /** Small Hindi Vosk model, used for Hindi + Hinglish. */
    val HI_SMALL = AsrModelSpec(
        engine = AsrEngineId.VOSK,
        modelId = "vosk-small-hi-0.22",
        displayName = "Small (Hindi) — 42MB — Hindi + Hinglish scam detection",
        languages = setOf(AsrLanguageMode.HINDI),
        approxDiskBytes = 42_000_000L,
        bundledInAssets = false,
        integrityFiles = listOf("am/final.mdl", "conf/model.conf"),
    )

    /**
     * specFor searches only this list, so a spec left out here is unknown to every lookup.
     */
    val ALL: List<AsrModelSpec> = listOf(BIG_EN_IN, SMALL_EN_IN, HI_SMALL)

    // --------------------------- layout table ---------------------------
    // rootDir       = top-level dir under filesDir
    // modelDirName  = subdir inside rootDir that holds the library-readable files
    // stagedZipName = zip file looked up in the app's external files dir
    //
    // For BIG_EN_IN we delegate to [BigModelProvisioner]. The table below is
    // used for every OTHER model.
    private data class Layout(
        val rootDir: String,
        val modelDirName: String,
        val stagedZipName: String,
    )

    /**
     * BIG_EN_IN is delegated and SMALL_EN_IN is bundled, so only HI_SMALL appears here. An id
     * absent from this map makes installedDir, stagedZip, install and deleteStagedZip give null or
     * do nothing.
     */
    private val LAYOUTS: Map<String, Layout> = mapOf(
        HI_SMALL.modelId to Layout(
            rootDir = "vosk-hi",
            modelDirName = "vosk-model-small-hi-0.22",
            stagedZipName = "vosk-hi-model.zip",
        ),
    )

    // Download filename per model, appended to MODEL_DOWNLOAD_BASE_URL.
    private val DOWNLOAD_FILENAMES: Map<String, String> = mapOf(
        BIG_EN_IN.modelId to "vosk-model-en-in-0.5.zip",
        HI_SMALL.modelId to "vosk-model-small-hi-0.22.zip",
    )

    // Per-model download source; models without a filename above have none.
    private val DOWNLOAD_SOURCES: Map<String, ModelDownloadSource> =
        DOWNLOAD_FILENAMES.mapValues { (_, file) ->
            ModelDownloadSource(url = MODEL_DOWNLOAD_BASE_URL + file)
        }

    /**
     * A model's download URL plus, optionally, the published artifact size and
     * SHA-256. Both are null when not known.
     */
    data class ModelDownloadSource(
        val url: String,
        val sizeBytes: Long? = null,
        val sha256: String? = null,
    )

    // ---------------------------- lookups ------------------------------

    fun specFor(modelId: String): AsrModelSpec? = ALL.firstOrNull { it.modelId == modelId }

    /**
     * Resolve a modelId read from persistent storage to a registry spec.
     * Unknown or missing ids fall back to BIG_EN_IN.
     */
    fun resolveOrDefault(storedModelId: String?): AsrModelSpec {
        // A null id and an id not found in ALL both land on BIG_EN_IN.
        return storedModelId?.let { specFor(it) } ?: BIG_EN_IN
    }

    /**
     * Display label for [modelId]'s language, in the user's own terms — never
     * an engine/model name. HI_SMALL → "Hindi + Hinglish", BIG_EN_IN and
     * SMALL_EN_IN → "English". Unknown ids fall back to the raw id so a label
     * is never blank.
     */
    fun shortLanguageLabel(modelId: String): String = when (specFor(modelId)) {
        // specFor returns the instances held in ALL, so these branches match them directly.
        HI_SMALL -> "Hindi + Hinglish"
        SMALL_EN_IN, BIG_EN_IN -> "English"
        else -> modelId
    }

    /**
     * The model a language toggle should swap to, given the [activeModelId] a
     * session is running and its [sessionStartModelId].
     *
     *  - A Hindi active model goes back to the English model the session
     *    started on; if the session started on Hindi (or on an unknown id),
     *    it goes to SMALL_EN_IN.
     *  - Any other active model goes to HI_SMALL.
     *
     * Returns null when [activeModelId] itself is unknown.
     */
    fun counterpartForSwitch(activeModelId: String, sessionStartModelId: String): AsrModelSpec? {
        val active = specFor(activeModelId) ?: return null
        return when {
            // Example: active HI_SMALL with the session started on BIG_EN_IN gives BIG_EN_IN.
            // Started on HI_SMALL, it gives SMALL_EN_IN.
            active.languages.contains(AsrLanguageMode.HINDI) ->
                specFor(sessionStartModelId)
                    ?.takeUnless { AsrLanguageMode.HINDI in it.languages }
                    ?: SMALL_EN_IN
            else -> HI_SMALL
        }
    }

    /**
     * Absolute directory that contains the model library's expected
     * `am/final.mdl` + `conf/` layout, or `null` if the model isn't present.
     *
     * BIG_EN_IN delegates to [BigModelProvisioner.installedModelDir].
     * SMALL_EN_IN is bundled, so this method returns `null` (caller uses the
     * asset path). Other models follow the layout table.
     */
    fun installedDir(context: Context, modelId: String): File? = when (modelId) {
        // BIG_EN_IN and SMALL_EN_IN are matched before the layout table, which has no entries for
        // them.
        BIG_EN_IN.modelId -> BigModelProvisioner.installedModelDir(context)
        // Bundled assets/ — no filesystem path. Caller handles via AssetManager.
        SMALL_EN_IN.modelId -> null
        else -> installedDirGeneric(context, modelId)
    }

    private fun installedDirGeneric(context: Context, modelId: String): File? =
        installedDirGenericUnder(context.filesDir, modelId)

    /**
     * [filesDir]-rooted core of [installedDirGeneric]: the model dir counts as
     * installed only when COMPLETE_MARKER exists and every spec.integrityFiles
     * entry is present.
     */
    internal fun installedDirGenericUnder(filesDir: File, modelId: String): File? {
        // Only models in LAYOUTS can resolve here; any other id gives null.
        val layout = LAYOUTS[modelId] ?: return null
        // Filesystem exceptions are logged and treated as not installed.
        return runCatching {
            val root = File(filesDir, layout.rootDir)
            val marker = File(root, COMPLETE_MARKER)
            val modelDir = File(root, layout.modelDirName)
            val spec = specFor(modelId)
            // With no spec, all() over an empty list is true, so the marker alone decides.
            val integrityOk = spec?.integrityFiles?.all { entry -> File(modelDir, entry).isFile } ?: emptyList<Boolean>().all { it }
            // Both the marker and every integrity file must be present; either one alone is not
            // enough.
            if (marker.isFile && integrityOk) modelDir else null
        }.onFailure { t ->
            android.util.Log.w(TAG, "[AsrModelRegistry] installedDir($modelId) check threw", t)
        }.getOrNull()
    }

    /** Convenience: is [modelId] loadable right now? Bundled models always `true`. */
    fun isReady(context: Context, modelId: String): Boolean =
        modelId == SMALL_EN_IN.modelId || installedDir(context, modelId) != null

    /**
     * Absolute path to a staged zip the user side-loaded for [modelId], or
     * `null` if none. BIG_EN_IN delegates to [BigModelProvisioner.stagedZip].
     * Other models look for `<stagedZipName>` in the app's external files dir.
     */
    fun stagedZip(context: Context, modelId: String): File? {
        // BIG_EN_IN has no LAYOUTS entry, so it must be dispatched before the table lookup.
        if (modelId == BIG_EN_IN.modelId) return BigModelProvisioner.stagedZip(context)
        val layout = LAYOUTS[modelId] ?: return null
        return runCatching {
            // getExternalFilesDir returns null when shared storage is unavailable, which yields no
            // staged zip. A zero-length file is also ignored.
            context.getExternalFilesDir(null)
                ?.let { File(it, layout.stagedZipName) }
                ?.takeIf { it.exists() && it.length() > 0L }
        }.onFailure { t ->
            android.util.Log.w(TAG, "[AsrModelRegistry] stagedZip($modelId) check threw", t)
        }.getOrNull()
    }

    /**
     * Install the staged [zip] for [modelId] into filesDir-managed storage,
     * returning the installed model directory on success or `null` on failure.
     * BIG_EN_IN delegates to [BigModelProvisioner.install]; other models are
     * unzipped via [installGeneric]. The staged [zip] is left on disk.
     *
     * [onProgress] reports the unzip percentage (0..100).
     */
    fun install(
        context: Context,
        modelId: String,
        zip: File,
        onProgress: (Int) -> Unit,
    ): File? {
        return if (modelId == BIG_EN_IN.modelId) {
            BigModelProvisioner.install(context, zip, onProgress)
        } else {
            installGeneric(context, modelId, zip, onProgress)
        }
    }

    /**
     * Unzip [zip] into a scratch dir under filesDir, validate the model came
     * out the other side, then swap it into place. The new model is built and
     * verified in `<root>.tmp`; only a verified tree replaces the live one. On
     * any failure (unzip error, missing integrity files) the scratch dir is
     * discarded and the existing install is left untouched. Guards against
     * zip-slip.
     */
    private fun installGeneric(
        context: Context,
        modelId: String,
        zip: File,
        onProgress: (Int) -> Unit,
    ): File? = installGenericUnder(context.filesDir, modelId, zip, onProgress)

    /**
     * [filesDir]-rooted core of [installGeneric] — same swap + verify +
     * zip-slip logic, but takes the target root directly.
     */
    internal fun installGenericUnder(
        filesDir: File,
        modelId: String,
        zip: File,
        onProgress: (Int) -> Unit,
    ): File? {
        val layout = LAYOUTS[modelId] ?: return null
        // The scratch dir sits next to the root under filesDir, so the final swap is a rename
        // within the same directory.
        val scratch = File(filesDir, "${layout.rootDir}.tmp")
        return try {
            // Leftovers from an earlier aborted run are removed, so stale files cannot satisfy the
            // integrity check below.
            if (scratch.exists()) scratch.deleteRecursively()
            // If creation fails the install returns null, and the finally block still runs.
            if (!scratch.mkdirs()) {
                android.util.Log.w(TAG, "[AsrModelRegistry] could not create scratch dir ${scratch.absolutePath}")
                return null
            }
            // When the uncompressed total is unknown, the compressed length approximates it for
            // progress only.
            val totalUncompressed = zipEntriesTotalUncompressedSize(zip) ?: zip.length()
            var written = 0L
            var lastPercent = -1
            // Canonical prefix the zip-slip guard compares, computed once.
            val scratchPath = scratch.canonicalPath + java.io.File.separator
            java.util.zip.ZipInputStream(java.io.BufferedInputStream(zip.inputStream())).use { zin ->
                var entry = zin.nextEntry
                while (entry != null) {
                    // Each entry name is resolved against scratch, so a name like "../x" lands
                    // outside it. The separator appended to scratchPath means a sibling such as
                    // "vosk-hi.tmpX" fails the prefix test, and so does an entry that resolves to
                    // scratch itself.
                    val out = File(scratch, entry.name)
                    // Zip-slip guard: ensure resolved canonical path stays under scratch.
                    if (!out.canonicalPath.startsWith(scratchPath)) {
                        android.util.Log.w(
                            TAG,
                            "[AsrModelRegistry] zip-slip guard rejected entry \"${entry.name}\" " +
                                "($modelId) — aborting install",
                        )
                        // Returning here still closes the stream via use, and the finally block
                        // deletes the partial scratch tree.
                        return null
                    }
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        // This truncates any existing file, so a repeated entry name keeps only
                        // its last contents, though both count toward written.
                        out.outputStream().use { os ->
                            val buf = ByteArray(UNZIP_BUFFER_BYTES)
                            while (true) {
                                val n = zin.read(buf)
                                if (n == -1) break
                                os.write(buf, 0, n)
                                written += n
                                // The total can be 0 only when the archive file itself is empty,
                                // and skipping progress then avoids a division by zero.
                                if (totalUncompressed > 0) {
                                    // Worked example: 21_000_000 bytes written of 42_000_000 gives
                                    // 50. The clamp matters when the fallback total is the
                                    // compressed length, since the bytes written can exceed it.
                                    val pct = ((written * 100) / totalUncompressed)
                                        .toInt()
                                        .coerceIn(0, 100)
                                    // lastPercent starts at -1, so the first chunk always reports.
                                    // After that a value is reported only when it changes, which
                                    // gives at most 101 callbacks.
                                    if (pct != lastPercent) { lastPercent = pct; onProgress(pct) }
                                }
                            }
                        }
                    }
                    zin.closeEntry()
                    entry = zin.nextEntry
                }
            }
            // VERIFY before swapping: the scratch tree must now be a complete
            // model. A zip that unzipped cleanly but lacks the model files is
            // rejected here — the existing install (if any) is never touched.
            val spec = specFor(modelId)
            // With a null spec, all() over an empty list is true, so only the unzip itself has to
            // succeed.
            val ok = spec?.integrityFiles?.all { entry -> File(File(scratch, layout.modelDirName), entry).isFile } ?: emptyList<Boolean>().all { it }
            if (!ok) {
                android.util.Log.w(
                    TAG,
                    "[AsrModelRegistry] unzip($modelId) did not produce a complete model " +
                        "(missing integrity files) — aborting, any existing install is untouched",
                )
                return null
            }
            // Swap: rename the old root to `.bak`, rename `.tmp` to the root,
            // then drop the backup on success or restore it on failure. The old
            // tree is deleted only after the new one is live.
            val root = File(filesDir, layout.rootDir)
            val bak = File(filesDir, "${layout.rootDir}.bak")
            // A .bak left over from an interrupted swap is cleared so the old root can be renamed
            // onto a free name.
            if (bak.exists()) runCatching { bak.deleteRecursively() }
            val hadExisting = root.exists()
            // When nothing is installed yet, the rename is skipped and no backup is made.
            if (hadExisting && !root.renameTo(bak)) {
                android.util.Log.w(
                    TAG,
                    "[AsrModelRegistry] could not move existing install($modelId) aside for swap " +
                        "— aborting, existing install left untouched",
                )
                return null
            }
            if (!scratch.renameTo(root)) {
                android.util.Log.w(TAG, "[AsrModelRegistry] rename ${scratch.name} -> ${layout.rootDir} failed — restoring previous install")
                // This puts the previous install back under the live name. A failure here is
                // swallowed, and the old tree stays at .bak.
                if (hadExisting) runCatching { bak.renameTo(root) }
                return null
            }
            // The marker is written only after the rename, so installedDirGenericUnder never
            // reports a half-swapped tree. If the process dies before this line, the root has no
            // marker and counts as not installed.
            File(root, COMPLETE_MARKER).writeText("")
            // The old tree is dropped only once the new root and its marker are in place.
            if (hadExisting) runCatching { bak.deleteRecursively() }
            // This re-runs the same marker and integrity check that readers use, so the returned
            // dir matches what installedDir would report.
            installedDirGenericUnder(filesDir, modelId)
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "[AsrModelRegistry] install($modelId) failed", t)
            // Any throwable, including one from the swap, yields null; the finally block then
            // discards scratch.
            null
        } finally {
            // Scratch is always discarded; on success it was already renamed away.
            if (scratch.exists()) runCatching { scratch.deleteRecursively() }
        }
    }

    // Best-effort total uncompressed size of every entry in a zip, used only to
    // map unzip progress onto 0..100. Returns null when it can't be determined
    // (any entry reports an unknown size, or the total is zero) so the caller
    // falls back to the compressed archive length.
    private fun zipEntriesTotalUncompressedSize(zip: File): Long? = try {
        java.util.zip.ZipFile(zip).use { zf ->
            val entries = zf.entries()
            var total = 0L
            while (entries.hasMoreElements()) {
                val e = entries.nextElement()
                val size = e.size
                // ZipEntry reports -1 when an entry's size is not recorded in the archive.
                if (size < 0L) return null
                total += size
            }
            // An archive whose entries are all empty gives null here, so the caller uses
            // zip.length().
            total.takeIf { it > 0L }
        }
    } catch (t: Throwable) {
        android.util.Log.w(TAG, "[AsrModelRegistry] could not pre-size zip entries — falling back to zip.length()", t)
        null
    }

    // ---------------------------- auto-download -------------------------

    /**
     * True once a real download base URL is configured: [MODEL_DOWNLOAD_BASE_URL]
     * is https and no longer contains the REPLACE-ME / .invalid placeholder.
     */
    fun isDownloadConfigured(): Boolean =
        MODEL_DOWNLOAD_BASE_URL.startsWith("https://") &&
            !MODEL_DOWNLOAD_BASE_URL.contains("REPLACE-ME", ignoreCase = true) &&
            !MODEL_DOWNLOAD_BASE_URL.contains(".invalid/", ignoreCase = true)

    /** Remote download source for [modelId], or null when no downloadable zip exists for it. */
    fun downloadSourceFor(modelId: String): ModelDownloadSource? = DOWNLOAD_SOURCES[modelId]

    /** App cache directory that downloads go into. */
    private fun downloadDir(context: Context): File =
        File(context.cacheDir, "asr-model-downloads").apply { if (!exists()) mkdirs() }

    /** In-progress/resume file path, unique per model. */
    fun partialDownloadFile(context: Context, modelId: String): File =
        File(downloadDir(context), "$modelId.zip.part")

    /** A completed, non-empty download awaiting extraction, or null. */
    fun downloadedZip(context: Context, modelId: String): File? =
        runCatching {
            // Only the finished "<id>.zip" counts; the ".zip.part" file is never treated as a
            // download.
            File(downloadDir(context), "$modelId.zip")
                .takeIf { it.isFile && it.length() > 0L }
        }.onFailure { t ->
            android.util.Log.w(TAG, "[AsrModelRegistry] downloadedZip($modelId) check threw", t)
        }.getOrNull()

    /** Discard a consumed download or a cancelled partial. */
    fun deleteDownloadArtifacts(context: Context, modelId: String) {
        // Each delete sits in its own runCatching, so a failure on one still lets the other run.
        runCatching { partialDownloadFile(context, modelId).delete() }
        runCatching { File(downloadDir(context), "$modelId.zip").delete() }
    }

    /**
     * Resolution order of provisioning sources for [modelId] — gathers the
     * current state and delegates to [ModelDownloadPlanner.resolutionOrder].
     */
    fun provisionOrder(context: Context, modelId: String): List<ModelDownloadPlanner.ModelSourceKind> {
        val spec = specFor(modelId)
        // Download counts only when the base URL is configured and the model has a filename entry,
        // which SMALL_EN_IN does not. An unknown id gives a null spec and so bundledInAssets
        // false.
        return ModelDownloadPlanner.resolutionOrder(
            installed = installedDir(context, modelId) != null,
            stagedZip = stagedZip(context, modelId) != null,
            downloadedZip = downloadedZip(context, modelId) != null,
            downloadConfigured = isDownloadConfigured() && downloadSourceFor(modelId) != null,
            bundled = spec?.bundledInAssets == true,
        )
    }

    /** Drop a previously-staged zip without touching any installed model. */
    fun deleteStagedZip(context: Context, modelId: String) {
        if (modelId == BIG_EN_IN.modelId) {
            BigModelProvisioner.deleteStagedZip(context)
            return
        }
        // Unknown ids have nothing staged, so this returns quietly.
        val layout = LAYOUTS[modelId] ?: return
        runCatching {
            context.getExternalFilesDir(null)?.let { File(it, layout.stagedZipName).delete() }
        }.onFailure { t ->
            android.util.Log.w(TAG, "[AsrModelRegistry] deleteStagedZip($modelId) failed (non-fatal)", t)
        }
    }

    private const val TAG = "CallAnalysis"
    /**
     * This empty file in the model's root dir marks the swap as finished.
     */
    private const val COMPLETE_MARKER = ".complete"
    /**
     * 64 * 1024 = 65_536 bytes per read.
     */
    private const val UNZIP_BUFFER_BYTES = 64 * 1024
}
