/*
 * Tracks whether a UPI app is in the foreground while the back camera is in use, and arms a short
 * checking session when both are true. Foreground-app and camera callbacks update shared volatile
 * flags and then call maybeArm or disarm. Arming needs ProtectionGate authorization, clears the
 * per-session payee set and posts a 20-second timeout on the main thread. onScreenScanned turns
 * scanned UPI links and bare VPAs into evaluateAndMaybeWarn calls, which run each lowercased VPA
 * through UpiEngine once per session and raise an overlay and a notification for any non-SAFE
 * verdict.
 */
package ai.garmerix.guardian.upiguard

import ai.garmerix.guardian.auth.ProtectionGate
import ai.garmerix.guardian.notify.GarmerixNotifier
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

object UpiGuardController {
    private const val ARM_TIMEOUT_MS = 20_000L

    @Volatile private var backCameraInUse: Boolean = false
    @Volatile private var foregroundPackage: String? = null
    @Volatile private var armedInternal: Boolean = false
    private val triggeredPayees = ConcurrentHashMap.newKeySet<String>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var timeoutRunnable: Runnable? = null

    val armed: Boolean get() = armedInternal

    fun onForegroundPackageChanged(context: Context, pkg: String) {
        // Repeated reports of the same package are ignored, so wasUpi always compares against the
        // previous distinct package.
        if (pkg == foregroundPackage) return
        val wasUpi = UpiGuardAccessibilityService.isUpiPackage(foregroundPackage)
        foregroundPackage = pkg
        val isUpi = UpiGuardAccessibilityService.isUpiPackage(pkg)
        UpiGuardTelemetry.log("foreground_app_changed", "pkg=$pkg isUpiApp=$isUpi")
        UpiGuardTelemetry.updateStatus { it.copy(foregroundPackage = pkg, foregroundIsUpiApp = isUpi) }
        // Only a move from a UPI app to a non-UPI app disarms. Switching between two UPI apps
        // falls through to maybeArm, which does nothing while the camera is idle.
        if (wasUpi && !isUpi) disarm(context, "app-left")
        else maybeArm(context)
    }

    fun onCameraAvailabilityChanged(context: Context, cameraId: String, inUse: Boolean) {
        backCameraInUse = inUse
        UpiGuardTelemetry.log("camera_in_use_changed", "cameraId=$cameraId backCamera=true inUse=$inUse")
        UpiGuardTelemetry.updateStatus { it.copy(backCameraInUse = inUse) }
        // Any release disarms, whatever cameraId is. The log line always records backCamera=true.
        if (inUse) maybeArm(context) else disarm(context, "camera-off")
    }

    fun onScreenScanned(
        context: Context,
        vpas: Set<String>,
        upiLinks: Set<String>,
        screenAmountRupees: Int?,
        scannedChars: Int,
    ) {
        UpiGuardTelemetry.log(
            "screen_scanned",
            "chars=$scannedChars vpasFound=${vpas.size} upiLinksFound=${upiLinks.size}",
        )
        // Links with no non-blank pa parameter, or that fail to parse, are dropped here.
        val linkPayees = upiLinks.mapNotNull { parseUpiLinkPayee(it) }
        // Deduplicate by VPA: prefer link-derived amount
        for (lp in linkPayees) {
            // The link's own amount wins. For example, am=499.99 becomes 499, and
            // screenAmountRupees is used only when am is absent or not numeric.
            evaluateAndMaybeWarn(
                context,
                lp.vpa,
                lp.amountRupees ?: screenAmountRupees,
                lp.payeeName,
            )
        }
        val linkVpas = linkPayees.map { it.vpa }.toSet()
        // VPAs already covered by a link are skipped. This check is case-sensitive, but
        // evaluateAndMaybeWarn lowercases its key, so case variants are still deduplicated there.
        for (vpa in vpas.filterNot { it in linkVpas }) {
            evaluateAndMaybeWarn(context, vpa, screenAmountRupees, null)
        }
    }

    fun testForceArm(context: Context, pkg: String?) {
        // Bypasses maybeArm's camera and package checks, although arm still refuses without
        // authorization.
        val resolvedPkg = pkg ?: UpiGuardAccessibilityService.UPI_PACKAGES.first()
        foregroundPackage = resolvedPkg
        backCameraInUse = true
        UpiGuardTelemetry.updateStatus {
            it.copy(backCameraInUse = true, foregroundPackage = resolvedPkg, foregroundIsUpiApp = true)
        }
        UpiGuardTelemetry.log("test_force_arm", "pkg=$resolvedPkg")
        arm(context)
    }

    fun testForceDisarm(context: Context) {
        UpiGuardTelemetry.log("test_force_disarm")
        disarm(context, "test-disarm")
    }

    fun testInjectPayee(context: Context, vpa: String, payeeName: String?, amountRupees: Int?) {
        UpiGuardTelemetry.log("test_inject_payee", "vpa=${UpiGuardTelemetry.maskVpa(vpa)}")
        evaluateAndMaybeWarn(context, vpa, amountRupees, payeeName)
    }

    // ── internals ────────────────────────────────────────────────────────────

    private fun maybeArm(context: Context) {
        // The !armedInternal check keeps a second trigger from clearing the payee set and
        // restarting the timeout mid-session.
        if (backCameraInUse && UpiGuardAccessibilityService.isUpiPackage(foregroundPackage) && !armedInternal) {
            arm(context)
        }
    }

    private fun arm(context: Context) {
        if (!ProtectionGate.isAuthorized(context)) {
            UpiGuardTelemetry.log("arm_skipped_not_logged_in")
            return
        }
        armedInternal = true
        // Clearing on arm lets payees warned about in an earlier session be evaluated again.
        triggeredPayees.clear()
        UpiGuardTelemetry.log("armed", "pkg=$foregroundPackage")
        UpiGuardTelemetry.updateStatus { it.copy(armed = true) }
        scheduleTimeout(context)
    }

    private fun disarm(context: Context, reason: String) {
        // Disarming when already disarmed is a no-op, so a camera release and an app-left event
        // log only one disarm.
        if (!armedInternal) return
        armedInternal = false
        triggeredPayees.clear()
        cancelTimeout()
        UpiGuardTelemetry.log("disarmed", "reason=$reason")
        UpiGuardTelemetry.updateStatus { it.copy(armed = false) }
    }

    private fun scheduleTimeout(context: Context) {
        // Cancelling first keeps at most one timeout pending, so each arm gets a full 20 seconds.
        cancelTimeout()
        // The runnable captures the application context rather than the caller's context for the
        // 20-second delay.
        val appCtx = context.applicationContext
        val r = Runnable { disarm(appCtx, "20s-timeout") }
        timeoutRunnable = r
        mainHandler.postDelayed(r, ARM_TIMEOUT_MS)
    }

    private fun cancelTimeout() {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = null
    }

    private data class LinkPayee(val vpa: String, val payeeName: String?, val amountRupees: Int?)

    private fun parseUpiLinkPayee(link: String): LinkPayee? = try {
        val uri = Uri.parse(link)
        val vpa = uri.getQueryParameter("pa")?.takeIf { it.isNotBlank() } ?: return null
        val name = uri.getQueryParameter("pn")
        /**
         * The amount is parsed as a decimal and truncated, so "250.9" gives 250 and a non-numeric
         * value gives null.
         */
        val amount = uri.getQueryParameter("am")?.toDoubleOrNull()?.toInt()
        LinkPayee(vpa, name, amount)
    } catch (_: Exception) {
        null
    }

    private fun evaluateAndMaybeWarn(context: Context, vpa: String, amountRupees: Int?, payeeName: String?) {
        val key = vpa.lowercase()
        // add returns false when the lowercased key is already present, so case variants of one
        // VPA count as the same payee.
        if (!triggeredPayees.add(key)) return  // deduplicate: each payee is evaluated once per armed session

        UpiGuardTelemetry.log(
            "payee_detected",
            "vpa=${UpiGuardTelemetry.maskVpa(vpa)} amount=$amountRupees",
        )

        val verdict = UpiEngine.evaluate(vpa = vpa, amountRupees = amountRupees, payeeName = payeeName)
        UpiGuardTelemetry.log(
            "engine_result",
            "vpa=${UpiGuardTelemetry.maskVpa(vpa)} verdict=${verdict.riskLevel} score=${verdict.riskScore}",
        )
        // The status records every evaluated payee, including SAFE ones, before the early return
        // below.
        UpiGuardTelemetry.updateStatus { it.copy(lastPayee = vpa, lastVerdict = "${verdict.riskLevel} (${verdict.riskScore}/100)") }

        // Every level other than SAFE goes on to both the overlay and the notification.
        if (verdict.riskLevel == UpiEngine.RiskLevel.SAFE) return

        // Only the first engine reason is shown. A generic message is used when the engine gives
        // none.
        val topReason = verdict.reasons.firstOrNull() ?: "This UPI ID looks suspicious."
        val appCtx = context.applicationContext
        UpiGuardOverlay.show(appCtx, UpiGuardOverlay.Alert(verdict.riskLevel, vpa, amountRupees, topReason))
        UpiGuardTelemetry.log("overlay_shown", "vpa=${UpiGuardTelemetry.maskVpa(vpa)} level=${verdict.riskLevel}")

        GarmerixNotifier.upiScamWarning(appCtx, vpa, topReason)
        UpiGuardTelemetry.log("notification_fired", "vpa=${UpiGuardTelemetry.maskVpa(vpa)}")
    }
}
