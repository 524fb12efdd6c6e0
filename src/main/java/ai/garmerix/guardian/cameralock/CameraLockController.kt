package ai.garmerix.guardian.cameralock

import ai.garmerix.guardian.notify.GarmerixNotifier
import ai.garmerix.guardian.protection.ProtectionState
import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Controls the system camera through the device admin's `DevicePolicyManager.setCameraDisabled`
 * and, when the app is Device Owner, the CAMERA runtime permission of the installed WhatsApp
 * variants (`com.whatsapp` and `com.whatsapp.w4b`).
 *
 * Every lock/release is read back and the read-back is what gets reported. While a call is being
 * protected ([CameraLockState.activeCallLabel] != null) automatic/failsafe release sources are
 * refused; [trustCaller] releases the camera and bypasses the current call.
 */
object CameraLockController {

    /** `com.whatsapp` + `com.whatsapp.w4b` — the WhatsApp variants whose CAMERA permission we manage. */
    val WHATSAPP_PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b")

    /**
     * One shared state for the whole process. Every write goes through `update {}`, so concurrent
     * writers each apply their change to the latest value rather than overwriting one another.
     */
    private val _state = MutableStateFlow(CameraLockState())
    val state: StateFlow<CameraLockState> = _state

    // --- Plumbing ------------------------------------------------------------------

    fun adminComponentName(context: Context): ComponentName =
        ComponentName(context.applicationContext, CameraLockAdminReceiver::class.java)

    private fun dpm(context: Context): DevicePolicyManager =
        context.applicationContext
            .getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /** The subset of [WHATSAPP_PACKAGES] actually installed on this device (`com.whatsapp` / `com.whatsapp.w4b`). */
    private fun installedPackages(
        context: Context,
        candidates: List<String> = WHATSAPP_PACKAGES,
    ): List<String> = candidates.filter {
        // A package that is not installed makes `getPackageInfo` throw, so it is filtered out. Any
        // other exception also drops the package.
        try {
            context.packageManager.getPackageInfo(it, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Refresh the admin-active flag. */
    fun refreshAdminState(context: Context) {
        // If the admin check itself throws, the admin is treated as inactive, which also resets
        // the lock flags below.
        val active = runCatching {
            dpm(context).isAdminActive(adminComponentName(context))
        }.getOrDefault(false)
        _state.update { prev ->
            if (active) prev.copy(adminActive = true)
            else {
                // Device admin is not active. Without admin we can neither disable the camera nor
                // read its status, so reset the lock flags rather than display a stale "locked".
                prev.copy(
                    adminActive = false,
                    cameraLockedByUs = false,
                    protectionFailed = false,
                    lastFailureReason = null
                )
            }
        }
    }

    /**
     * Apply `setCameraDisabled(admin, shouldDisable)` and read the value back. The result reports
     * only whether the camera-disabled state actually matches what was requested; any exception
     * counts as a failure.
     */
    private fun writeAndVerify(context: Context, shouldDisable: Boolean): Boolean {
        val admin = adminComponentName(context)
        val dpm = dpm(context)
        return try {
            // getCameraDisabled(null) reads the combined lock across all admins, logged next to
            // our own admin's read-back for diagnostics.
            val adminActive = dpm.isAdminActive(admin)
            dpm.setCameraDisabled(admin, shouldDisable)
            // Success is judged on our own admin's read-back only. Another admin's lock can keep
            // the global value true while this still returns true for a release.
            val readBack = dpm.getCameraDisabled(admin)
            val readBackGlobal = dpm.getCameraDisabled(null as ComponentName?)
            Log.i(
                "CameraLock",
                "setCameraDisabled($shouldDisable): adminActive=$adminActive readBack(ours)=$readBack " +
                    "readBack(global)=$readBackGlobal"
            )
            readBack == shouldDisable
        } catch (e: SecurityException) {
            Log.e("CameraLock", "setCameraDisabled($shouldDisable) SecurityException", e)
            false
        } catch (e: Exception) {
            Log.e("CameraLock", "setCameraDisabled($shouldDisable) failed", e)
            false
        }
    }

    // --- Disable / restore -----------------------------------------------------------

    /**
     * Lock the camera for an incoming call. Success is the read-back `getCameraDisabled() == true`.
     *
     * Serialized and NON-idempotent — a second call RE-APPLIES `setCameraDisabled(true)`.
     */
    @Synchronized
    fun disableForCall(context: Context, callerLabel: String?): Boolean {
        // Refresh first so the `adminActive` check below reflects the current system state, not a
        // value from an earlier call.
        refreshAdminState(context)
        if (!_state.value.adminActive) {
            // Fail visibly: while Device Admin is inactive we cannot disable the system camera,
            // so show the real status instead of claiming protection.
            _state.update {
                it.copy(
                    protectionFailed = true,
                    lastFailureReason = "Device admin is not active \u2014 this call was NOT protected.",
                    lastEventLabel = "UNPROTECTED incoming call" +
                        (callerLabel?.let { " from $it" } ?: ""),
                )
            }
            return false
        }
        // The notification and failsafe watchdog are armed only on a confirmed lock. A failed lock
        // still updates the state below so the failure is shown.
        val ok = writeAndVerify(context, shouldDisable = true)
        if (ok) {
            GarmerixNotifier.cameraBlocked(context, callerLabel)
            // Failsafe watchdog for the camera lock.
            CameraLockWatchdog.schedule(context)
        }
        _state.update {
            it.copy(
                cameraLockedByUs = ok,
                protectionFailed = !ok,
                lastFailureReason = if (ok) null
                else "Camera lock did not take effect for this call (read-back disagreed with the request).",
                activeCallLabel = callerLabel,
                lastEventLabel = if (ok) {
                    "Camera blocked" + (callerLabel?.let { " \u2014 call from $it" } ?: " \u2014 incoming call")
                } else "Camera lock FAILED for incoming call",
            )
        }
        return ok
    }

    /**
     * Re-enable the camera. Serialized + verified. Success is always the read-back; the lock flag
     * only flips to false on a confirmed read-back. The admin state is refreshed after the write.
     */
    @Synchronized
    fun restore(context: Context, reason: String): Boolean {
        // Captured before the write because `refreshAdminState` below may reset `cameraLockedByUs`
        // to false when the admin is inactive. The failure message must still know we held the
        // lock.
        val hadLockedByUs = _state.value.cameraLockedByUs
        val ok = writeAndVerify(context, shouldDisable = false)
        if (ok) {
            // The camera was given back. Disarm the failsafe so it doesn't fire later.
            CameraLockWatchdog.cancel(context)
        }
        // Runs after the write so a deactivated admin is reflected in the same state update.
        refreshAdminState(context)
        _state.update {
            // Examples: held lock + failed restore gives protectionFailed=true. An earlier failure
            // + confirmed restore gives false. No lock and no earlier failure stays false even if
            // the restore fails.
            it.copy(
                cameraLockedByUs = if (ok) false else it.cameraLockedByUs,
                // Clear the failed marker only once the restore is CONFIRMED. A failed restore of
                // our own lock is reported as a failure.
                protectionFailed = (hadLockedByUs && !ok) || (it.protectionFailed && !ok),
                lastFailureReason = if (ok) null
                else if (hadLockedByUs) "Restore failed \u2014 the camera may still be disabled. Try again, deactivate device admin, or reboot to force recovery."
                else it.lastFailureReason,
                activeCallLabel = if (ok) null else it.activeCallLabel,
                lastEventLabel = "Camera restore " + (if (ok) "confirmed" else "attempt failed") +
                    " ($reason)",
            )
        }
        return ok
    }

    /**
     * LAUNCH-TIME RECONCILE — runs when the app opens.
     *
     * It reads the camera lock (`getCameraDisabled`) plus the audio-mode call state, and reconciles:
     *
     * - lock present + call in progress (MODE_IN_CALL/MODE_IN_COMMUNICATION) → mark
     *   `cameraLockedByUs=true` and do NOT release mid-call.
     * - lock present + NO call → restore the camera via the normal serialized/verified path.
     * - no lock → nothing to do.
     *
     * @return true if it released a stale lock.
     */
    @Synchronized
    fun reconcileOnLaunch(context: Context): Boolean {
        refreshAdminState(context)
        if (!_state.value.adminActive) return false

        // Is the camera actually disabled?
        val cameraLocked = runCatching {
            // A failed read counts as "not locked", so the launch path does nothing rather than
            // guess.
            dpm(context).getCameraDisabled(adminComponentName(context))
        }.getOrDefault(false)
        if (!cameraLocked) return false // nothing to reconcile

        val audio = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // `mode` is read twice, so a mode change between reads can flip the result. With no
        // AudioManager, no call is assumed and the lock is treated as stale.
        val callInProgress = audio?.let {
            it.mode == AudioManager.MODE_IN_CALL || it.mode == AudioManager.MODE_IN_COMMUNICATION
        } ?: false

        if (callInProgress) {
            // A call is in progress — leave the lock and record that we hold it.
            _state.update {
                it.copy(cameraLockedByUs = true, lastEventLabel = "Camera blocked \u2014 call in progress")
            }
            return false
        }

        // Lock present with NO call in progress: the lock is stale, restore now.
        return restore(context, reason = "stale lock cleared on app launch")
    }

    /**
     * Restore the camera after a call ends. Delegates to [restore], which serializes the restore
     * (`@Synchronized`) and returns the real outcome (`true` only on confirmed release).
     */
    fun restoreAfterCallEnded(context: Context): Boolean = restore(context, "call ended")
    /** Manual "Restore camera now" button — works even with no call active. */
    fun manualRestore(context: Context): Boolean = restore(context, "user tapped Restore camera now")
    /** User chose to enable the camera during a call. */
    fun userEnabledDuringCall(context: Context): Boolean =
        restore(context, "user enabled camera during call")

    /**
     * Same path as `userEnabledDuringCall`. Only the recorded reason text differs.
     */
    fun restoreFromNotificationAction(context: Context): Boolean =
        restore(context, "user enabled camera during call (notification action)")
    /** Device admin was deactivated by the user — release the camera. */
    fun restoreOnAdminDisabled(context: Context): Boolean =
        restore(context, "device admin deactivated")

    /**
     * Uses the admin `restore` path, not `releaseCameraForTrust`, so the automatic-source guard
     * does not apply here.
     */
    fun restoreOnBoot(context: Context): Boolean =
        restore(context, "boot failsafe")

    /**
     * Like boot, this goes through `restore` and is not subject to the mid-call guard.
     */
    fun restoreOnDestroy(context: Context): Boolean =
        restore(context, "app destroyed failsafe")

    /**
     * Deny WhatsApp's CAMERA runtime permission via Device Owner policy, for every installed
     * WhatsApp variant. Returns true only if the read-back is DENIED (2) for EVERY variant.
     */
    fun armCameraDenial(context: Context): Boolean {
        val dpm = dpm(context)
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.w("CameraLock", "armCameraDenial: app is not Device Owner \u2014 cannot policy-fix WhatsApp's camera permission")
            return false
        }
        val admin = adminComponentName(context)
        // Each variant is tried even if an earlier one failed. With no variant installed, the list
        // is empty and `all {}` yields true.
        return installedPackages(context).map { pkg ->
            try {
                val set = dpm.setPermissionGrantState(
                    admin, pkg, Manifest.permission.CAMERA,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED
                )
                val read = dpm.getPermissionGrantState(admin, pkg, Manifest.permission.CAMERA)
                Log.i("CameraLock", "armCameraDenial $pkg -> setState ok=$set, readBack=$read (DENIED=2)")
                read == DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED
            } catch (e: Exception) {
                Log.e("CameraLock", "armCameraDenial $pkg failed", e)
                false
            }
        }.all { it }
    }

    /**
     * Grant WhatsApp's CAMERA runtime permission for a trusted caller, via Device Owner policy.
     * This does **not** clear the `setCameraDisabled` lock.
     *
     * @param targetPkg the specific WhatsApp package to grant (e.g. `com.whatsapp.w4b` for Business).
     *   `null` grants every installed WhatsApp package.
     *
     * Returns true only if EVERY targeted package's read-back is GRANTED (1).
     */
    fun grantCameraForTrust(context: Context, targetPkg: String? = null): Boolean {
        val dpm = dpm(context)
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.w("CameraLock", "grantCameraForTrust: app is not Device Owner \u2014 cannot change WhatsApp's camera permission")
            return false
        }
        val admin = adminComponentName(context)
        // An explicit `targetPkg` is not checked against the installed list. An exception for it
        // is caught and counted as false.
        val targets = if (targetPkg != null) listOf(targetPkg) else installedPackages(context)
        return targets.map { pkg ->
            try {
                val set = dpm.setPermissionGrantState(
                    admin, pkg, Manifest.permission.CAMERA,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                )
                val read = dpm.getPermissionGrantState(admin, pkg, Manifest.permission.CAMERA)
                Log.i("CameraLock", "grantCameraForTrust $pkg -> setState ok=$set, readBack=$read (GRANTED=1)")
                read == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            } catch (e: Exception) {
                Log.e("CameraLock", "grantCameraForTrust $pkg failed", e)
                false
            }
        }.all { it }
    }

    /** Reset WhatsApp CAMERA grant state to DEFAULT via Device Owner policy. */
    fun disarmCameraDenial(context: Context) {
        val dpm = dpm(context)
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.w("CameraLock", "disarmCameraDenial: app is not Device Owner \u2014 nothing to disarm")
            return
        }
        val admin = adminComponentName(context)
        installedPackages(context).forEach { pkg ->
            try {
                val set = dpm.setPermissionGrantState(
                    admin, pkg, Manifest.permission.CAMERA,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT
                )
                val read = dpm.getPermissionGrantState(admin, pkg, Manifest.permission.CAMERA)
                Log.i("CameraLock", "disarmCameraDenial $pkg -> setState ok=$set, readBack=$read (DEFAULT=0)")
            } catch (e: Exception) {
                Log.e("CameraLock", "disarmCameraDenial $pkg failed", e)
            }
        }
    }

    /** Grant WhatsApp CAMERA so normal camera use works; true only if every variant reads back GRANTED. */
    fun ensureCameraPermissionGranted(context: Context): Boolean =
        ensureWhatsAppCameraPermissionGranted(context)

    private fun ensureWhatsAppCameraPermissionGranted(context: Context): Boolean {
        val dpm = dpm(context)
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.w("CameraLock", "ensureWhatsAppCameraPermissionGranted: app is not Device Owner")
            return false
        }
        val admin = adminComponentName(context)
        return installedPackages(context).map { pkg ->
            try {
                val set = dpm.setPermissionGrantState(
                    admin, pkg, Manifest.permission.CAMERA,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                )
                val read = dpm.getPermissionGrantState(admin, pkg, Manifest.permission.CAMERA)
                Log.i("CameraLock", "ensureWhatsAppCameraPermissionGranted $pkg -> setOk=$set readBack=$read")
                read == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            } catch (e: Exception) {
                Log.e("CameraLock", "ensureWhatsAppCameraPermissionGranted $pkg failed", e)
                false
            }
        }.all { it }
    }

    /**
     * Lock the camera for a protected call if not already locked. Requires Device Owner. If the
     * camera is already disabled the policy is not re-applied. Records the read-back and, when
     * given, the call [label] in the state.
     *
     * @return true if the camera reads back as disabled.
     */
    @Synchronized
    fun armCameraProtection(context: Context, label: String? = null): Boolean {
        val dpm = dpm(context)
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.w("CameraLock", "armCameraProtection: app is not Device Owner \u2014 cannot arm")
            return false
        }
        // The WhatsApp permission is granted before the system camera is disabled. Its result is
        // not checked, and arming goes ahead even if the grant fails.
        ensureWhatsAppCameraPermissionGranted(context)
        val admin = adminComponentName(context)
        // A failed read counts as "not disabled", so the lock is applied again.
        val alreadyDisabled = runCatching { dpm.getCameraDisabled(admin) }.getOrDefault(false)
        if (alreadyDisabled) {
            Log.i("CameraLock", "armCameraProtection: already armed \u2014 no-op")
        } else {
            try {
                dpm.setCameraDisabled(admin, true)
                Log.i("CameraLock", "armCameraProtection: setCameraDisabled(true) applied")
                // The watchdog is scheduled only when this call applied the lock. The "already
                // armed" path does not reschedule it.
                CameraLockWatchdog.schedule(context)
            } catch (e: SecurityException) {
                Log.e("CameraLock", "armCameraProtection: setCameraDisabled(true) SecurityException", e)
            } catch (e: Exception) {
                Log.e("CameraLock", "armCameraProtection: setCameraDisabled(true) failed", e)
            }
        }
        val disabled = runCatching { dpm.getCameraDisabled(admin) }.getOrDefault(false)
        Log.i("CameraLock", "armCameraProtection: readBack getCameraDisabled=$disabled")
        // Writes `isProtected`, not `cameraLockedByUs`. A null `label` keeps the label already
        // recorded, so re-arming without one does not clear it.
        _state.update {
            it.copy(
                isProtected = disabled,
                activeCallLabel = label ?: it.activeCallLabel,
            )
        }
        return disabled
    }

    /**
     * Release the `setCameraDisabled` lock. Requires Device Owner. Automatic/failsafe [source]s
     * are refused while a call is being protected.
     *
     * @return true only if the read-back confirms the camera is no longer disabled.
     */
    @Synchronized
    fun releaseCameraForTrust(context: Context, source: String): Boolean {
        // State-guard: refuse an automatic/failsafe release while a call is currently being protected.
        if (source in AUTOMATIC_RELEASE_SOURCES && _state.value.activeCallLabel != null) {
            Log.w(
                "CameraLock",
                "releaseCameraForTrust[source=$source]: SKIPPED \u2014 call '${_state.value.activeCallLabel}' is currently being protected; automatic/failsafe sources must not release mid-call"
            )
            return false
        }
        // The call-protection guard above runs before the Device Owner check. A refused automatic
        // source returns false without touching the policy, even on a non-owner device. Sources
        // match only by exact string.
        val dpm = dpm(context)
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.w("CameraLock", "releaseCameraForTrust[source=$source]: app is not Device Owner \u2014 nothing to release")
            return false
        }
        val admin = adminComponentName(context)
        try {
            // A failed write does not return early. The read-back below decides the outcome.
            dpm.setCameraDisabled(admin, false)
        } catch (e: SecurityException) {
            Log.e("CameraLock", "releaseCameraForTrust[source=$source]: setCameraDisabled(false) SecurityException", e)
        } catch (e: Exception) {
            Log.e("CameraLock", "releaseCameraForTrust[source=$source]: setCameraDisabled(false) failed", e)
        }
        // The default here is true: an unreadable state counts as still disabled. The release then
        // reports failure and the watchdog stays armed.
        val disabled = runCatching { dpm.getCameraDisabled(admin) }.getOrDefault(true)
        if (!disabled) {
            // The camera lock is confirmed released. Disarm the failsafe.
            CameraLockWatchdog.cancel(context)
        }
        Log.i("CameraLock", "releaseCameraForTrust[source=$source]: readBack getCameraDisabled=$disabled")
        _state.update { it.copy(isProtected = disabled) }
        // Success only when the read-back confirms the lock is released.
        return !disabled
    }

    // --- Inspection ----------------------------------------------------------------

    /** True if the camera currently reads back as disabled for our admin; false if the read fails. */
    fun isProtected(context: Context): Boolean {
        val dpm = dpm(context)
        val admin = adminComponentName(context)
        return runCatching { dpm.getCameraDisabled(admin) }.getOrDefault(false)
    }

    /** Refresh `_state.isProtected` from the OS. */
    fun refreshState(context: Context) {
        // `isProtected` maps a failed read to false, so this can show "not disabled" when the
        // state is unknown.
        val disabled = isProtected(context)
        _state.update { it.copy(isProtected = disabled) }
    }

    /** Clear the active call label after a call ends. */
    fun onCallEnded() {
        _state.update { it.copy(activeCallLabel = null) }
    }

    /**
     * Trust the current caller: release the camera (legacy Device Owner lock or the camera toggle),
     * bypass the current call, and clear the active call label. Always returns true.
     */
    @Synchronized
    fun trustCaller(context: Context, label: String?, source: String): Boolean {
        // Only one path is taken. With the legacy flag on, the camera toggle is not touched. With
        // it off, the `setCameraDisabled` lock is not released.
        if (CameraFeatureFlags.legacyDeviceOwnerCameraLock(context)) {
            releaseCameraForTrust(context, source)
        } else {
            CameraToggleController.enableCameraForTrust(context)
        }
        // The bypass is recorded whatever the release outcome was. That outcome is not checked,
        // and this method always returns true.
        ProtectionState.bypassCurrentCall(context, VoipCallDetector.callKeyFor(label))
        // The label is cleared only after the release call. While the label is still set, an
        // automatic source passed to `trustCaller` is refused by the guard in
        // `releaseCameraForTrust`.
        onCallEnded()
        return true
    }
    /** Release sources that must not release the camera while a call is being protected. */
    private val AUTOMATIC_RELEASE_SOURCES = setOf("watchdog", "boot", "app-reconcile")

}
