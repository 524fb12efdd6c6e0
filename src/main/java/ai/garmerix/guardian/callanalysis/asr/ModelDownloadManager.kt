package ai.garmerix.guardian.callanalysis.asr

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Provisions an ASR model package into app-private storage by the cheapest
 * means available, in this order:
 *
 *  1. **Already extracted** — nothing to do.
 *  2. **adb-staged zip** — moved straight in. Zero network cost.
 *  3. **Already downloaded zip** — resumes at verify/install.
 *  4. **Direct download** — resumable, SHA-256-verified when a digest is known.
 *
 * The state is a process-wide [StateFlow] so the settings UI observes progress
 * without binding to any lifecycle. All work runs on a single worker thread.
 */
object ModelDownloadManager {

    private const val TAG = "CallAnalysis"

    /**
     * A single worker serialises all provisioning. Two models never download or extract at the
     * same time.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "AsrModelDownload").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    private val _states = MutableStateFlow<Map<String, ModelDownloadPlanner.ModelProvisionState>>(emptyMap())
    val states: StateFlow<Map<String, ModelDownloadPlanner.ModelProvisionState>> = _states.asStateFlow()

    /** Models cancelled mid-flight; checked from the download loop. */
    private val cancelFlags = ConcurrentHashMap<String, Boolean>()

    /**
     * Seed [states] from what's actually on disk, leaving busy models alone, so a
     * model provisioned elsewhere shows `INSTALLED` without the user having to act.
     */
    fun refresh(context: Context) {
        val ctx = context.applicationContext
        _states.update { snapshot ->
            val current = snapshot.toMutableMap()
            for (spec in AsrModelRegistry.ALL) {
                // An in-flight model keeps its live phase and progress rather than being reset to idle
                // from a disk check.
                if (current[spec.modelId]?.isBusy == true) continue
                current[spec.modelId] = ModelDownloadPlanner.idleState(
                    spec.modelId, AsrModelRegistry.isReady(ctx, spec.modelId),
                )
            }
            current
        }
    }

    /**
     * Falls back to a disk check without storing the result in the state map.
     */
    fun stateFor(context: Context, modelId: String): ModelDownloadPlanner.ModelProvisionState =
        _states.value[modelId]
            ?: ModelDownloadPlanner.idleState(modelId, AsrModelRegistry.isReady(context.applicationContext, modelId))

    /**
     * Download/provision entry point. Ignored when the planner leaves the state
     * unchanged; otherwise the work runs on the background worker.
     */
    fun start(context: Context, modelId: String) {
        val ctx = context.applicationContext
        val current = stateFor(ctx, modelId)
        val started = ModelDownloadPlanner.onStart(current)
        // An unchanged state from the planner means this phase does not accept a start, so nothing
        // is queued.
        if (started == current) {
            Log.i(TAG, "[AsrDownload] start($modelId) ignored — phase=${current.phase}")
            return
        }
        // Reset before enqueueing so a cancel left over from an earlier run cannot abort this one.
        cancelFlags[modelId] = false
        publish(started)
        executor.execute { runProvision(ctx, modelId) }
    }

    fun cancel(modelId: String) {
        cancelFlags[modelId] = true
    }

    // ── Worker ────────────────────────────────────────────────────────────

    private fun runProvision(context: Context, modelId: String) {
        try {
            // 0) Already installed.
            if (AsrModelRegistry.isReady(context, modelId)) {
                // Provisioning ends early when the model is already installed, even if a staged or
                // downloaded zip is present.
                publish(ModelDownloadPlanner.onInstalled(stateFor(context, modelId), true))
                return
            }

            val order = AsrModelRegistry.provisionOrder(context, modelId)
            val staged = AsrModelRegistry.stagedZip(context, modelId)
            val downloaded = AsrModelRegistry.downloadedZip(context, modelId)
            val archive: File = when {
                // 1) adb-staged zip — no network.
                order.contains(ModelDownloadPlanner.ModelSourceKind.STAGED_ZIP) && staged != null -> {
                    Log.i(TAG, "[AsrDownload] $modelId — using adb-staged zip, no download needed")
                    staged
                }
                // 2) A complete archive already on disk — skip straight to
                //    verify/extract (resume at the install stage).
                order.contains(ModelDownloadPlanner.ModelSourceKind.DOWNLOADED_ZIP) && downloaded != null -> {
                    Log.i(TAG, "[AsrDownload] $modelId — archive already downloaded, resuming at install")
                    downloaded
                }
                // 3) Download.
                else -> download(context, modelId) ?: return // download() already published FAILED/CANCELLED
            }

            // Compared by path. A staged archive skips size and digest checks and is deleted once
            // installed.
            val isStaged = archive == staged
            if (!verifyThenPublish(context, modelId, archive, isStaged)) return

            installAndPublish(context, modelId, archive, isStaged)
        } catch (t: Throwable) {
            Log.w(TAG, "[AsrDownload] $modelId provisioning threw", t)
            publish(
                ModelDownloadPlanner.onFailure(
                    stateFor(context, modelId), t.message ?: t.javaClass.simpleName,
                ),
            )
        } finally {
            // Clearing the flag here covers every exit path, including success, failure, cancel
            // and thrown errors.
            cancelFlags.remove(modelId)
        }
    }

    // ── Download ──────────────────────────────────────────────────────────

    /**
     * Stream the model to a resumable `.part`, then promote it to the final
     * downloaded-zip path. Returns the promoted file, or null on failure /
     * cancel (state already published).
     */
    private fun download(context: Context, modelId: String): File? {
        val source = AsrModelRegistry.downloadSourceFor(modelId) ?: run {
            publish(ModelDownloadPlanner.onFailure(stateFor(context, modelId), "no download source for this model"))
            return null
        }
        if (!AsrModelRegistry.isDownloadConfigured()) {
            publish(
                ModelDownloadPlanner.onFailure(
                    stateFor(context, modelId),
                    "download URL not configured yet — use adb push, or ask the operator to host the model",
                ),
            )
            return null
        }

        val partial = AsrModelRegistry.partialDownloadFile(context, modelId)
        val promoted = File(partial.parentFile, "$modelId.zip")

        val alreadyOnDisk = if (partial.isFile) partial.length() else 0L
        // Range support is assumed here. A server that ignores the range is handled once the
        // response code is known.
        val resume = ModelDownloadPlanner.planResume(alreadyOnDisk, source.sizeBytes, serverSupportsRange = true)
        if (resume is ModelDownloadPlanner.ResumePlan.AlreadyDownloaded) {
            // If the rename fails, control falls through to a fresh download from offset zero,
            // because only a Resume plan carries an offset.
            if (partial.renameTo(promoted)) return promoted
        }

        val offset = (resume as? ModelDownloadPlanner.ResumePlan.Resume)?.offset ?: 0L
        val requestBuilder = Request.Builder()
            .url(source.url)
            // Disable compression so byte ranges map 1:1 to file offsets — a
            // gzipped body would make the resume boundaries meaningless.
            .header("Accept-Encoding", "identity")
        // Open-ended range: request everything from the offset to the end of the file.
        if (offset > 0) requestBuilder.header("Range", "bytes=$offset-")

        val call = client.newCall(requestBuilder.build())
        // Blocking call on the worker thread. Network exceptions propagate to the catch in
        // runProvision, which publishes FAILED.
        val response = call.execute()
        response.use { resp ->
            if (!resp.isSuccessful) {
                publish(ModelDownloadPlanner.onFailure(stateFor(context, modelId), "server returned HTTP ${resp.code}"))
                return null
            }
            val body = resp.body ?: run {
                publish(ModelDownloadPlanner.onFailure(stateFor(context, modelId), "empty response from server"))
                return null
            }

            // Anything but 206 is a full body, so restart from zero.
            val resuming = resp.code == 206 && offset > 0
            // A 200 reply to a range request carries the whole file, so any bytes already in the
            // part file are discarded and writing restarts at zero.
            if (!resuming && partial.exists()) partial.delete()
            val startOffset = if (resuming) offset else 0L
            val contentLength = body.contentLength()
            val totalBytes = source.sizeBytes
                ?: (if (contentLength > 0) startOffset + contentLength else -1L)

            val completed = body.byteStream().use { input ->
                copyWithProgress(context, modelId, input, partial, append = resuming,
                    startOffset = startOffset, totalBytes = totalBytes)
            }
            if (!completed) return null // CANCELLED/FAILED already published

            Log.i(TAG, "[AsrDownload] $modelId transferred ${partial.length()}B (resumed=$resuming)")
        }

        // An older file at the final path is removed so it cannot block the rename.
        if (promoted.exists()) promoted.delete()
        if (!partial.renameTo(promoted)) {
            publish(ModelDownloadPlanner.onFailure(stateFor(context, modelId), "could not finalise the downloaded file"))
            return null
        }
        return promoted
    }

    /**
     * Copy with ≤ ~4×/s progress. Returns false after publishing CANCELLED on
     * a cooperative cancel, or after publishing FAILED on a transfer error.
     */
    private fun copyWithProgress(
        context: Context,
        modelId: String,
        input: InputStream,
        partial: File,
        append: Boolean,
        startOffset: Long,
        totalBytes: Long,
    ): Boolean {
        return try {
            FileOutputStream(partial, append).use { out ->
                val buf = ByteArray(BUFFER_BYTES)
                // Counting starts at the resume offset, so progress includes bytes already on
                // disk. Resuming at 40 MB of 100 MB reports 40% on the first publish.
                var done = startOffset
                // Zero makes the first chunk always publish progress; after that, at most one
                // update per 250 ms.
                var lastReport = 0L
                while (true) {
                    // Checked before every read. Flushing keeps the bytes already written in the
                    // part file, so a later start can resume from them.
                    if (cancelFlags[modelId] == true) {
                        out.flush()
                        publish(ModelDownloadPlanner.onCancelled(stateFor(context, modelId)))
                        return false
                    }
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    val now = System.currentTimeMillis()
                    if (now - lastReport >= PROGRESS_MIN_INTERVAL_MS) {
                        publish(
                            ModelDownloadPlanner.onDownloadProgress(
                                stateFor(context, modelId), done, totalBytes,
                            ),
                        )
                        lastReport = now
                    }
                }
                out.flush()
            }
            publish(ModelDownloadPlanner.onDownloadComplete(stateFor(context, modelId)))
            true
        } catch (t: Throwable) {
            // Thrown errors are reported as interrupted. The part file stays on disk so a retry
            // can resume from it.
            Log.w(TAG, "[AsrDownload] $modelId transfer failed", t)
            publish(
                ModelDownloadPlanner.onFailure(
                    stateFor(context, modelId), "download interrupted — retry to resume",
                ),
            )
            false
        }
    }

    // ── Verify ────────────────────────────────────────────────────────────

    /**
     * Checks a non-staged archive against the download source's expected size,
     * and its SHA-256 only when the source supplies a digest. Returns true if
     * the archive may proceed to extraction.
     */
    private fun verifyThenPublish(
        context: Context,
        modelId: String,
        archive: File,
        isStaged: Boolean,
    ): Boolean {
        // Staged and already-downloaded archives move through the same phase sequence as a fresh
        // download.
        publish(ModelDownloadPlanner.onDownloadComplete(stateFor(context, modelId)))

        val source = AsrModelRegistry.downloadSourceFor(modelId)
        // Size and digest checks apply only to downloaded archives. With no download source, both
        // are null.
        val approx = if (isStaged || source == null) null else source.sizeBytes
        val sha = if (isStaged || source == null) null else source.sha256

        // The file is hashed only when an expected digest exists. A read error yields null, which
        // is still passed to the verdict.
        val actualSha = if (!sha.isNullOrBlank()) sha256Of(archive) else null
        val verdict = ModelDownloadPlanner.verify(
            actualBytes = archive.length(), expectedTotalBytes = approx,
            actualSha256 = actualSha, expectedSha256 = sha,
        )
        val verified = ModelDownloadPlanner.onVerified(stateFor(context, modelId), verdict)
        publish(verified)
        if (verified.phase == ModelDownloadPlanner.ModelProvisionPhase.FAILED) {
            // Don't leave corrupt bytes around to be blindly retried.
            AsrModelRegistry.deleteDownloadArtifacts(context, modelId)
            return false
        }
        return true
    }

    // ── Extract + install ─────────────────────────────────────────────────

    private fun installAndPublish(
        context: Context,
        modelId: String,
        archive: File,
        isStaged: Boolean,
    ) {
        val dir = AsrModelRegistry.install(context, modelId, archive) { progress: Int ->
            publish(
                ModelDownloadPlanner.onInstallProgress(
                    stateFor(context, modelId), progress,
                ),
            )
        }
        val verified = dir != null
        publish(ModelDownloadPlanner.onInstalled(stateFor(context, modelId), verified))

        if (verified) {
            // The staged zip is now redundant; the extracted dir is the payload.
            if (isStaged) {
                AsrModelRegistry.deleteStagedZip(context, modelId)
            }
            AsrModelRegistry.deleteDownloadArtifacts(context, modelId)
            // Non-null here because the installed flag is true only when the install returned a
            // directory.
            Log.i(TAG, "[AsrDownload] $modelId installed at ${dir!!.absolutePath}")
        } else {
            // A failed extraction leaves nothing worth keeping.
            AsrModelRegistry.deleteDownloadArtifacts(context, modelId)
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun sha256Of(file: File): String? = try {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(BUFFER_BYTES)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Lowercase hex, two characters per byte: 64 characters for SHA-256.
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (t: Throwable) {
        Log.w(TAG, "[AsrDownload] sha256 failed for ${file.name}", t)
        null
    }

    private fun publish(state: ModelDownloadPlanner.ModelProvisionState) {
        // A new map instance is assigned on each publish so the StateFlow sees a changed value and
        // emits.
        _states.update { it + (state.modelId to state) }
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS) // no wall-clock cap
            .retryOnConnectionFailure(true)
            .build()
    }

    private const val BUFFER_BYTES = 64 * 1024
    private const val PROGRESS_MIN_INTERVAL_MS = 250L
}
