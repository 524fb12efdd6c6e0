package ai.garmerix.guardian.callanalysis.asr

/**
 * Pure, Android-free planner for model provisioning.
 *
 * Everything here is a deterministic function of (state, input) with no I/O:
 *
 *   - [resolutionOrder]  — where to look for the model files, in priority
 *                          order.
 *   - [planResume]       — Range-resume a partial download vs. restart.
 *   - [verify]           — SHA-256 pin. A mismatch (or size mismatch when a
 *                          size is pinned) fails the download. An absent
 *                          checksum yields an EXPLICIT unverified verdict
 *                          rather than a silent pass.
 *   - [ModelProvisionState] reducer — the provisioning state machine:
 *                          NOT_INSTALLED → DOWNLOADING → VERIFYING →
 *                          INSTALLING → INSTALLED, with FAILED on any error.
 *                          INSTALLED is left untouched by progress ticks,
 *                          restarts and cancellation.
 */
object ModelDownloadPlanner {

    // -------------------------------------------------------------------
    // Resolution order — O(1) decision over already-gathered facts.
    // -------------------------------------------------------------------

    enum class ModelSourceKind {
        /** Files already present in the install dir. */
        INSTALLED,

        /** A local zip mirror. */
        STAGED_ZIP,

        /** A previously downloaded archive. */
        DOWNLOADED_ZIP,

        /** Configured download URL. */
        DOWNLOAD,

        /** Assets bundled with the app. */
        BUNDLED,
    }

    /**
     * Pure: the ordered list of sources to try for a fresh provision, given
     * which of them are currently satisfiable. INSTALLED always comes first;
     * bundled assets are the last resort.
     */
    fun resolutionOrder(
        installed: Boolean,
        stagedZip: Boolean,
        downloadedZip: Boolean,
        downloadConfigured: Boolean,
        bundled: Boolean,
    ): List<ModelSourceKind> = buildList {
        // The order of these checks is the priority order. Each flag adds at most one entry, and
        // the list is empty when no source is satisfiable.
        if (installed) add(ModelSourceKind.INSTALLED)
        if (stagedZip) add(ModelSourceKind.STAGED_ZIP)
        if (downloadedZip) add(ModelSourceKind.DOWNLOADED_ZIP)
        if (downloadConfigured) add(ModelSourceKind.DOWNLOAD)
        if (bundled) add(ModelSourceKind.BUNDLED)
    }

    // -------------------------------------------------------------------
    // Resume plan
    // -------------------------------------------------------------------

    sealed class ResumePlan {
        /** Ask the server for `bytes=offset-`; append to the partial file. */
        data class Resume(val offset: Long) : ResumePlan()

        /** No usable partial (or server can't serve the range). */
        object FromScratch : ResumePlan()

        /** The partial already equals the expected total — go straight to verify. */
        object AlreadyDownloaded : ResumePlan()
    }

    /**
     * Pure: given the on-disk partial size, the expected total (null when
     * unknown) and whether the server supports Range requests, decide how
     * to (re)start.
     *
     * Rules:
     *  - no partial → FromScratch
     *  - partial == total (totals pinned) → AlreadyDownloaded
     *  - partial > total → FromScratch (corrupt/oversized partial)
     *  - server can't range → FromScratch (appending would double the file)
     *  - otherwise → Resume(partial)
     */
    fun planResume(
        partialBytes: Long,
        expectedTotalBytes: Long?,
        serverSupportsRange: Boolean,
    ): ResumePlan = when {
        // A zero or negative partial restarts before the total is consulted, so partial 0 with a
        // pinned total of 0 never counts as AlreadyDownloaded.
        partialBytes <= 0L -> ResumePlan.FromScratch
        // This is checked before Range support, so a complete partial goes to verify even from a
        // server that cannot serve ranges. A null total skips this check and the next one.
        expectedTotalBytes != null && partialBytes == expectedTotalBytes ->
            ResumePlan.AlreadyDownloaded
        // An oversized partial cannot be trimmed back into shape. For example, 1100 bytes against
        // a pinned 1000 restarts from scratch.
        expectedTotalBytes != null && partialBytes > expectedTotalBytes ->
            ResumePlan.FromScratch
        // Without Range the server resends from byte 0, so appending would duplicate the bytes
        // already on disk.
        !serverSupportsRange -> ResumePlan.FromScratch
        else -> ResumePlan.Resume(partialBytes)
    }

    // -------------------------------------------------------------------
    // Integrity verify
    // -------------------------------------------------------------------

    enum class IntegrityVerdict {
        /** File verified against the pinned SHA-256. */
        OK,

        /** No checksum pinned — size-checked only. Explicit, not silent. */
        OK_UNVERIFIED_NO_CHECKSUM,
        FAILED_EMPTY,
        FAILED_SIZE,
        FAILED_CHECKSUM,
    }

    /**
     * Pure integrity gate over a fully downloaded (or mirrored) archive.
     *
     * Rules, in order:
     *
     *  1. empty file → FAILED_EMPTY.
     *  2. pinned size ≠ actual → FAILED_SIZE. (null size = unknown = skip.)
     *  3. pinned SHA-256 present → compare trimmed and case-insensitively.
     *     Mismatch → FAILED_CHECKSUM. Match → OK.
     *  4. no checksum pinned → OK_UNVERIFIED_NO_CHECKSUM. This is not a
     *     failure, but it is reported as its own verdict.
     */
    fun verify(
        actualBytes: Long,
        expectedTotalBytes: Long?,
        actualSha256: String?,
        expectedSha256: String?,
    ): IntegrityVerdict {
        // Emptiness is checked before size, so a pinned size of 0 still reports FAILED_EMPTY
        // rather than passing the size check.
        if (actualBytes <= 0L) return IntegrityVerdict.FAILED_EMPTY
        if (expectedTotalBytes != null && actualBytes != expectedTotalBytes) {
            return IntegrityVerdict.FAILED_SIZE
        }
        // Trimming and lowercasing let " AB12 " match "ab12". A pinned value that is blank after
        // trimming is treated like null and falls through to the unverified verdict.
        val pinned = expectedSha256?.trim()?.lowercase()
        if (!pinned.isNullOrEmpty()) {
            // A null actual digest never equals a non-empty pinned one, so a missing digest yields
            // FAILED_CHECKSUM.
            val actual = actualSha256?.trim()?.lowercase()
            return if (actual == pinned) IntegrityVerdict.OK
            else IntegrityVerdict.FAILED_CHECKSUM
        }
        // This is reached when no checksum is pinned. If the total was also null, only
        // non-emptiness was checked.
        return IntegrityVerdict.OK_UNVERIFIED_NO_CHECKSUM
    }

    // -------------------------------------------------------------------
    // State machine
    // -------------------------------------------------------------------

    enum class ModelProvisionPhase {
        /** Files not on disk. */
        NOT_INSTALLED,

        /** Archive bytes streaming to storage. */
        DOWNLOADING,

        /** SHA-256 / size check in progress. */
        VERIFYING,

        /** Unpacking into the install dir. */
        INSTALLING,

        /** On disk and usable. */
        INSTALLED,

        /** Any error. */
        FAILED,
    }

    data class ModelProvisionState(
        val modelId: String,
        val phase: ModelProvisionPhase,
        val percent: Int = 0,
        val detail: String? = null,
    ) {
        /**
         * FAILED and NOT_INSTALLED are not busy, so onStart can restart from either.
         */
        val isBusy: Boolean
            get() = phase == ModelProvisionPhase.DOWNLOADING ||
                phase == ModelProvisionPhase.VERIFYING ||
                phase == ModelProvisionPhase.INSTALLING
    }

    /** Initial state from a single availability probe. */
    fun idleState(modelId: String, installed: Boolean): ModelProvisionState =
        ModelProvisionState(
            modelId = modelId,
            phase = if (installed) ModelProvisionPhase.INSTALLED
            else ModelProvisionPhase.NOT_INSTALLED,
            percent = if (installed) 100 else 0,
        )

    /** Start a download unless already installed or another stage is running. */
    fun onStart(current: ModelProvisionState): ModelProvisionState =
        if (current.phase != ModelProvisionPhase.INSTALLED && !current.isBusy) current.copy(
            phase = ModelProvisionPhase.DOWNLOADING,
            percent = 0,
            detail = null,
        )
        else current

    /**
     * Reduce a download-progress tick. Monotonic and clamped to [0, 99] — the
     * 100% slot is reserved for [onDownloadComplete], so the UI never shows
     * "100%" while bytes are still streaming.
     */
    fun onDownloadProgress(
        current: ModelProvisionState,
        bytesDone: Long,
        totalBytes: Long,
    ): ModelProvisionState {
        // Ticks arriving outside DOWNLOADING are ignored, so a late tick cannot overwrite the 100
        // set by onDownloadComplete.
        if (current.phase != ModelProvisionPhase.DOWNLOADING) return current
        // This guard also prevents division by zero.
        if (totalBytes <= 0L) return current // unknown size: keep last percent
        // For example, 512 of 1024 bytes gives 50. bytesDone at or above the total gives 100 or
        // more, which is clamped to 99.
        val pct = ((bytesDone.coerceAtLeast(0L) * 100L) / totalBytes)
            .toInt()
            .coerceIn(0, 99)
        // A lower tick never moves the percent backwards. For example, 40 followed by 35 stays at
        // 40.
        val next = maxOf(pct, current.percent)
        // The same instance is returned when nothing changes, so no new state object is produced.
        return if (next == current.percent) current else current.copy(percent = next)
    }

    /** Download finished → integrity verify begins. */
    fun onDownloadComplete(current: ModelProvisionState): ModelProvisionState =
        current.copy(phase = ModelProvisionPhase.VERIFYING, percent = 100, detail = null)

    /**
     * Verify verdict → install or fail. Both OK verdicts proceed; the
     * unverified one records that in [ModelProvisionState.detail].
     */
    fun onVerified(
        current: ModelProvisionState,
        verdict: IntegrityVerdict,
    ): ModelProvisionState = when (verdict) {
        // Percent resets to 0 after the download's 100, so install progress starts from zero.
        IntegrityVerdict.OK -> current.copy(
            phase = ModelProvisionPhase.INSTALLING,
            percent = 0,
            detail = null,
        )
        // The unverified note persists through INSTALLING. A successful onInstalled clears it to
        // null.
        IntegrityVerdict.OK_UNVERIFIED_NO_CHECKSUM -> current.copy(
            phase = ModelProvisionPhase.INSTALLING,
            percent = 0,
            detail = "checksum not configured — archive unverified",
        )
        // Every failure verdict zeroes percent and sets a detail message. onStart can retry
        // because FAILED is not busy.
        IntegrityVerdict.FAILED_EMPTY -> current.copy(
            phase = ModelProvisionPhase.FAILED,
            percent = 0,
            detail = "downloaded file was empty",
        )
        IntegrityVerdict.FAILED_SIZE -> current.copy(
            phase = ModelProvisionPhase.FAILED,
            percent = 0,
            detail = "size mismatch — download discarded",
        )
        IntegrityVerdict.FAILED_CHECKSUM -> current.copy(
            phase = ModelProvisionPhase.FAILED,
            percent = 0,
            detail = "checksum mismatch — download discarded",
        )
    }

    /** Install progress, clamped to [0, 100]. */
    fun onInstallProgress(
        current: ModelProvisionState,
        percent: Int,
    ): ModelProvisionState =
        if (current.phase != ModelProvisionPhase.INSTALLING) current
        else current.copy(percent = percent.coerceIn(0, 100))

    /** Install finished: ok → INSTALLED/100; failure → FAILED. */
    fun onInstalled(
        current: ModelProvisionState,
        ok: Boolean,
    ): ModelProvisionState =
        if (ok) current.copy(
            phase = ModelProvisionPhase.INSTALLED,
            percent = 100,
            detail = null,
        )
        else current.copy(
            phase = ModelProvisionPhase.FAILED,
            percent = 0,
            detail = "install failed — archive unusable",
        )

    /** Any hard error at any stage → FAILED. */
    fun onFailure(current: ModelProvisionState, reason: String): ModelProvisionState =
        current.copy(
            phase = ModelProvisionPhase.FAILED,
            percent = 0,
            detail = reason,
        )

    /** User cancelled → back to NOT_INSTALLED unless already installed. */
    fun onCancelled(current: ModelProvisionState): ModelProvisionState =
        if (current.phase == ModelProvisionPhase.INSTALLED) current
        else current.copy(
            phase = ModelProvisionPhase.NOT_INSTALLED,
            percent = 0,
            detail = "cancelled",
        )
}
