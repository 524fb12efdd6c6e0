package ai.garmerix.guardian.callanalysis

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Provisions the big `vosk-model-en-in-0.5` offline model from a zip staged on
 * the device's external storage into the app's private `filesDir/vosk-big/`.
 *
 * ## Filename
 *
 * The staged zip must be named exactly [STAGED_ZIP_NAME] ("vosk-big-model.zip")
 * and live directly under the app's external files dir
 * ([android.content.Context.getExternalFilesDir]`(null)`).
 *
 * ## Override flag
 *
 * [SMALL_MODEL_OVERRIDE_FLAG_NAME] (a plain file named "use-small-model" placed
 * in the same external files dir) is reported by [isSmallModelForced].
 */
object BigModelProvisioner {

    private const val TAG = "CallAnalysis"

    private const val MODEL_ROOT_DIR = "vosk-big"
    private const val COMPLETE_MARKER = ".complete"
    private const val MODEL_DIR_NAME = "vosk-model-en-in-0.5"

    /** The staged zip filename this provisioner looks for (directly under the external files dir). */
    private const val STAGED_ZIP_NAME = "vosk-big-model.zip"

    /**
     * Marks the small model as forced when present as a plain file in the
     * external files dir.
     */
    private const val SMALL_MODEL_OVERRIDE_FLAG_NAME = "use-small-model"

    private const val UNZIP_BUFFER_BYTES = 65_536

    /**
     * Returns the installed big model's directory (the folder containing
     * `am/`/`conf/`) once the complete marker exists and `am/final.mdl` +
     * `conf/model.conf` are present, or null if not installed / incomplete.
     */
    fun installedModelDir(context: Context): File? {
        return installedModelDirUnder(context.filesDir)
    }

    internal fun installedModelDirUnder(filesDir: File): File? {
        try {
            val modelRoot = File(filesDir, MODEL_ROOT_DIR)
            // Both the marker and the two Kaldi files are required, because the marker is written
            // only after the swap completes.
            val complete = File(modelRoot, COMPLETE_MARKER).isFile
            val modelDir = File(modelRoot, MODEL_DIR_NAME)
            val structurallyComplete = File(modelDir, "am/final.mdl").isFile &&
                File(modelDir, "conf/model.conf").isFile
            return if (complete && structurallyComplete) modelDir else null
        } catch (t: Throwable) {
            Log.w(TAG, "[VoskBig] installedModelDir() check threw", t)
            return null
        }
    }

    /**
     * Returns the staged big-model zip file if it is present and non-empty on
     * disk, or null otherwise.
     */
    fun stagedZip(context: Context): File? {
        return try {
            // Returns null when shared storage is unavailable; that is treated as nothing staged.
            val dir = context.getExternalFilesDir(null) ?: return null
            val zip = File(dir, STAGED_ZIP_NAME)
            // A zero-length file counts as not staged.
            if (zip.exists() && zip.length() > 0L) zip else null
        } catch (t: Throwable) {
            Log.w(TAG, "[VoskBig] stagedZip() check threw", t)
            null
        }
    }

    /**
     * Unzips [zip] into a scratch directory next to the real install
     * location, verifies the result has the same structure as
     * [installedModelDir]'s check, then swaps it into place by renaming and
     * writes the [COMPLETE_MARKER] file.
     *
     * [onProgress]: 0..100, based on the zip's declared total uncompressed entry
     * size when readable (falls back to the zip file's own on-disk size).
     *
     * Returns the installed model directory, or null if unzipping or
     * verification failed.
     */
    fun install(context: Context, zip: File, onProgress: (Int) -> Unit): File? {
        return installUnder(context.filesDir, zip, onProgress)
    }

    internal fun installUnder(filesDir: File, zip: File, onProgress: (Int) -> Unit): File? {
        // The scratch dir sits beside the live root in the same filesDir, so the final swap is a
        // rename within one directory rather than a copy.
        val scratchDir = File(filesDir, "$MODEL_ROOT_DIR.tmp")
        return try {
            // Clean any stale scratch from an interrupted prior attempt.
            if (scratchDir.exists()) scratchDir.deleteRecursively()
            if (!scratchDir.mkdirs()) {
                Log.w(TAG, "[VoskBig] could not create scratch dir ${scratchDir.absolutePath}")
                return null
            }

            val totalUncompressed = zipEntriesTotalUncompressedSize(zip)
                ?: zip.length() // fallback: on-disk compressed size

            // The trailing separator makes the prefix check match only real children, so an entry
            // resolving to a sibling such as "vosk-big.tmpX" is rejected; canonical paths also
            // resolve ".." segments.
            val scratchCanonical = scratchDir.canonicalPath + File.separator

            var advanced = 0L
            // Starting at -1 lets the first computed percent, even 0, be reported; after that a
            // value is reported only when it changes.
            var lastPercent = -1
            val buffer = ByteArray(UNZIP_BUFFER_BYTES)

            ZipInputStream(BufferedInputStream(FileInputStream(zip))).use { zin ->
                var entry = zin.nextEntry
                while (entry != null) {
                    val outFile = File(scratchDir, entry.name)
                    // Zip-slip guard: every entry must resolve inside the scratch dir.
                    if (!outFile.canonicalPath.startsWith(scratchCanonical)) {
                        Log.w(TAG, "[VoskBig] zip-slip guard rejected entry \"${entry.name}\" — aborting install")
                        return null
                    }
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { fos ->
                            while (true) {
                                val n = zin.read(buffer)
                                if (n == -1) break
                                fos.write(buffer, 0, n)
                                advanced += n
                                // A zero total, meaning an empty zip file, would divide by zero,
                                // so progress is then never reported.
                                if (totalUncompressed > 0) {
                                    // When the total falls back to the compressed zip length, the
                                    // bytes written can exceed it, so the value is clamped; e.g.
                                    // 300 MB written against a 200 MB zip gives 150, reported as
                                    // 100.
                                    val percent = ((advanced * 100) / totalUncompressed)
                                        .toInt().coerceIn(0, 100)
                                    if (percent != lastPercent) {
                                        lastPercent = percent
                                        onProgress(percent)
                                    }
                                }
                            }
                        }
                    }
                    zin.closeEntry()
                    entry = zin.nextEntry
                }
            }

            // Structural-integrity verification on the SCRATCH layout BEFORE
            // it's allowed to replace the live install, so a zip that unzipped
            // cleanly but isn't a complete Kaldi model is rejected here and the
            // live install is never touched.
            val scratchModelDir = File(scratchDir, MODEL_DIR_NAME)
            val verified = File(scratchModelDir, "am/final.mdl").isFile &&
                File(scratchModelDir, "conf/model.conf").isFile
            if (!verified) {
                Log.w(TAG, "[VoskBig] unzip did not produce a complete model (missing Kaldi integrity files) — aborting, any existing install is untouched")
                return null
            }

            // Swap: move any existing install aside first, then rename the
            // scratch layout into place, restoring the old install on failure.
            val modelRoot = File(filesDir, MODEL_ROOT_DIR)
            val backupDir = File(filesDir, "$MODEL_ROOT_DIR.bak")
            // A leftover backup is cleared so the existing install can be moved into that path.
            if (backupDir.exists()) runCatching { backupDir.deleteRecursively() }
            val hadExisting = modelRoot.exists()
            // If the existing install cannot be moved aside, nothing has been changed yet.
            if (hadExisting && !modelRoot.renameTo(backupDir)) {
                Log.w(TAG, "[VoskBig] could not move existing install aside for swap — aborting, existing install left untouched")
                return null
            }
            if (!scratchDir.renameTo(modelRoot)) {
                Log.w(TAG, "[VoskBig] rename ${scratchDir.name} -> $MODEL_ROOT_DIR failed — restoring previous install")
                // The old install is renamed back; it still has its own marker from its earlier
                // install.
                if (hadExisting) runCatching { backupDir.renameTo(modelRoot) }
                return null
            }
            // The marker is written only after the rename, so until this point installedModelDir()
            // reports nothing.
            File(modelRoot, COMPLETE_MARKER).writeText("")
            // The previous install is discarded only once the new one carries its marker.
            if (hadExisting) runCatching { backupDir.deleteRecursively() }

            // Re-runs the same check installedModelDir() uses, so the return value matches what
            // later callers will see.
            installedModelDirUnder(filesDir)
        } catch (t: Throwable) {
            Log.w(TAG, "[VoskBig] install() failed", t)
            null
        } finally {
            // Scratch already moved into place on success; this cleans only a
            // partial failure leftover (no-op otherwise).
            if (scratchDir.exists()) runCatching { scratchDir.deleteRecursively() }
        }
    }

    /**
     * Sums the declared uncompressed sizes of every entry in [zip], or null if
     * the zip can't be inspected up front (any entry reports an unknown
     * ([java.util.zip.ZipEntry.UNKNOWN_SIZE]) size, the total is zero, or
     * opening/iterating fails).
     */
    private fun zipEntriesTotalUncompressedSize(zip: File): Long? {
        return try {
            ZipFile(zip).use { zf ->
                var total = 0L
                val entries = zf.entries()
                while (entries.hasMoreElements()) {
                    val size = entries.nextElement().size
                    // A negative size is UNKNOWN_SIZE; one such entry makes the whole total
                    // unusable.
                    if (size < 0L) return null
                    total += size
                }
                // A zero total is treated as unknown so the caller falls back to the zip length.
                if (total > 0L) total else null
            }
        } catch (t: Throwable) {
            Log.w(TAG, "[VoskBig] could not pre-size zip entries — falling back to zip.length()", t)
            null
        }
    }

    /**
     * Deletes the staged zip. Best-effort: a failure here just leaves the zip
     * staged.
     */
    fun deleteStagedZip(context: Context) {
        try {
            val dir = context.getExternalFilesDir(null) ?: return
            val zip = File(dir, STAGED_ZIP_NAME)
            // The boolean result is ignored; a failed delete just leaves the zip in place.
            zip.delete()
        } catch (t: Throwable) {
            Log.w(TAG, "[VoskBig] deleteStagedZip() failed (non-fatal — ~1GB left staged)", t)
        }
    }

    /**
     * True if the "use-small-model" override flag file is present in the
     * external files dir.
     */
    fun isSmallModelForced(context: Context): Boolean {
        return try {
            val dir = context.getExternalFilesDir(null) ?: return false
            File(dir, SMALL_MODEL_OVERRIDE_FLAG_NAME).exists()
        } catch (t: Throwable) {
            Log.w(TAG, "[VoskBig] isSmallModelForced() check threw", t)
            false
        }
    }
}
