/*
 * Detects VoIP calls for a fixed set of calling apps from their notifications and from the device
 * audio mode, and switches camera protection on when a call rings and off when it ends. Bus
 * notifications are classified by keyword and category. The result drives shared volatile state:
 * the tracked notification key, the last caller label and whether the current call is armed. A
 * polling coroutine ends protection when audio leaves MODE_IN_COMMUNICATION. Notification-based
 * ends go through a deferred release that waits out a grace window without call audio. start must
 * run first, because the subscriber drops every event until appContext is set.
 */
package ai.garmerix.guardian.cameralock

import ai.garmerix.guardian.auth.ProtectionGate
import ai.garmerix.guardian.chatguard.NotificationBus
import ai.garmerix.guardian.chatguard.NotificationSubscriber
import ai.garmerix.guardian.notify.GarmerixNotifier
import ai.garmerix.guardian.protection.ProtectionState
import android.app.Notification
import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object VoipCallDetector {

    private const val TAG = "VoipCallDetector"

    @Volatile var hardBlockEnabled: Boolean = false

    /**
     * Only these package names are classified; posts from any other package return NONE, and their
     * removals are ignored.
     */
    private val VOIP_CALL_PACKAGES = setOf(
        "com.whatsapp", "com.whatsapp.w4b",
        "org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram",
        "com.google.android.apps.tachyon", "com.google.android.apps.meetings",
    )

    /**
     * Matched as substrings of the lowercased title, text and subtext, but only after the end and
     * ongoing lists, so "missed video call" classifies as ENDED rather than INCOMING.
     */
    private val INCOMING_KEYWORDS = listOf(
        "incoming call", "incoming video call", "incoming voice call",
        "video call", "voice call", "is calling", "ringing",
    )

    private val END_KEYWORDS = listOf(
        "missed", "declined", "cancelled", "canceled",
        "call ended", "ended call", "no answer",
    )

    // Keywords for the notification shown while a call is in progress.
    private val ONGOING_KEYWORDS = listOf(
        "ongoing call", "ongoing telegram call", "ongoing video call", "ongoing voice call",
        "return to call", "tap to return",
    )

    /**
     * SupervisorJob keeps a failure in one launched coroutine (poller or deferred release) from
     * cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private const val POLL_INTERVAL_MS = 800L
    /**
     * With the 500 ms confirm poll, a deferred release checks the audio mode about 12 times (6000
     * / 500) before it ends protection.
     */
    private const val END_CONFIRM_GRACE_MS = 6000L
    private const val END_CONFIRM_POLL_MS = 500L

    /**
     * Set once, so later start calls only refresh appContext and never subscribe twice or launch a
     * second poller.
     */
    @Volatile private var started = false
    /**
     * Starts at a non-null value, so the first poll logs whatever it reads, including null when no
     * AudioManager is available.
     */
    @Volatile private var lastLoggedMode: Int? = -999
    /**
     * Key of the notification for the tracked call; ENDED posts and removals for any other key are
     * ignored. It is set when an incoming call arms or hands off to its ongoing notification, and
     * cleared whenever protection ends.
     */
    @Volatile private var lockedNotificationKey: String? = null
    @Volatile private var lastDetectedCallerLabel: String? = null
    /**
     * True from arming until endProtectionForCall; it keeps arming to once per call and gates the
     * ongoing-notification handoff.
     */
    @Volatile private var protectedForCurrentCall = false
    @Volatile private var appContext: Context? = null

    /**
     * Returned by handleNotificationPosted; NONE also covers unauthorized, non-VoIP and
     * unrecognised notifications.
     */
    enum class CallSignal { INCOMING, ENDED, ONGOING, NONE }

    // Forwards bus notifications to the detector once start() has set appContext.
    private val subscriber: NotificationSubscriber = object : NotificationSubscriber {
        override fun onNotificationPosted(sbn: StatusBarNotification) {
            val ctx = appContext ?: return
            val extras = sbn.notification.extras
            // Missing title and extras become empty strings, so classify and
            // handleNotificationPosted never see null text.
            val title = extractCallerLabel(sbn.notification) ?: ""
            val text = extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
            val subText = extras?.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString() ?: ""
            handleNotificationPosted(
                ctx = ctx,
                packageName = sbn.packageName,
                notificationKey = sbn.key,
                category = sbn.notification.category,
                title = title,
                text = text,
                subText = subText,
            )
        }

        override fun onNotificationRemoved(sbn: StatusBarNotification) {
            val ctx = appContext ?: return
            handleNotificationRemoved(ctx, sbn.packageName, sbn.key)
        }
    }

    private const val SIM_INCOMING_KEY = "sim-notif-incoming"
    private const val SIM_ONGOING_KEY  = "sim-notif-ongoing"

    /**
     * appContext is replaced on every call, even after the early return, so later bus events use
     * the newest application context.
     */
    fun start(context: Context) {
        val applicationContext = context.applicationContext
        appContext = applicationContext
        if (started) return
        started = true

        NotificationBus.subscribe(subscriber)

        CameraLockController.refreshAdminState(applicationContext)
        startAudioModePolling(applicationContext)
        Log.i(TAG, "started; adminActive=${CameraLockController.state.value.adminActive}, busConnected=${NotificationBus.isConnected()}")
    }

    /**
     * Acts on edges only: wasInComm holds the previous poll's result. Entering communication never
     * arms protection. Leaving it ends protection and clears tracking even when nothing was armed.
     */
    private fun startAudioModePolling(ctx: Context) {
        scope.launch {
            var wasInComm = false
            while (isActive) {
                // A missing AudioManager or a thrown exception yields null, which counts as not in
                // communication.
                val mode = (ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let {
                    try { it.mode } catch (_: Exception) { null }
                }
                val inComm = mode == AudioManager.MODE_IN_COMMUNICATION
                if (mode != lastLoggedMode) {
                    Log.i(TAG, "audio mode -> $mode (inComm=$inComm, wasInComm=$wasInComm)")
                    lastLoggedMode = mode
                }
                if (inComm && !wasInComm) {
                    Log.i(TAG, "AUDIO-path signal: MODE_IN_COMMUNICATION label=$lastDetectedCallerLabel (no arm — ring-only arming)")
                    // In the non-legacy mode, the toggle controller is told the call connected;
                    // the legacy device-owner path gets no notice here.
                    if (!CameraFeatureFlags.legacyDeviceOwnerCameraLock(ctx)) CameraToggleController.onCallConnected(ctx)
                } else if (!inComm && wasInComm) {
                    Log.i(TAG, "AUDIO-path signal: call ended, releasing camera")
                    endProtectionForCall(ctx)
                    lockedNotificationKey = null
                    lastDetectedCallerLabel = null
                }
                delay(POLL_INTERVAL_MS)
                wasInComm = inComm
            }
        }
    }

    /** Handle a posted notification. Returns the classification for tests/logging. */
    internal fun handleNotificationPosted(
        ctx: Context,
        packageName: String,
        notificationKey: String,
        category: String?,
        title: String,
        text: String,
        subText: String = "",
    ): CallSignal {
        // Checked first, so an unauthorized user gets NONE with no state changed, even for call
        // notifications.
        if (!ProtectionGate.isAuthorized(ctx)) {
            Log.i(TAG, "handleNotificationPosted SKIPPED — not logged in")
            return CallSignal.NONE
        }
        if (!VOIP_CALL_PACKAGES.contains(packageName)) {
            return CallSignal.NONE
        }
        val signal = classify(category, title, text, subText)
        Log.i(TAG, "VOIP notif pkg=$packageName cat=$category title='$title' text='$text' -> $signal")

        when (signal) {
            CallSignal.INCOMING -> {
                // Cancel any pending deferred release.
                pendingReleaseJob?.cancel(); pendingReleaseJob = null

                // A blank title becomes null; a null label is never checked for exemption and maps
                // to the "unknown-caller" key.
                val label = title.trim().ifBlank { null }
                lastDetectedCallerLabel = label

                // Exempt callers return before arming, unless protect-all-calls is on. Their key
                // is recorded only while an earlier call is still protected.
                if (CameraLockExemptionStore.isProtectAllCallsEnabled(ctx)) {
                    Log.i(TAG, "[VoipCallDetector] protectAllCalls=ON — ignoring exemption for $label")
                } else if (label != null && CameraLockExemptionStore.isExempt(ctx, label)) {
                    Log.i(TAG, "[VoipCallDetector] protectAllCalls=OFF — exempt skip for $label")
                    // The release cancelled above was the protected call's; this call's removal
                    // schedules it again.
                    if (protectedForCurrentCall) lockedNotificationKey = notificationKey
                    return signal
                }
                lockedNotificationKey = notificationKey

                // Arming honours snooze and one-shot call bypass.
                val callKey = callKeyFor(label)
                // shouldProtect sees the normalised key, so "  Front Desk " and "front desk" share
                // snooze and bypass state.
                if (!ProtectionState.shouldProtect(ctx, callKey)) {
                    Log.i(TAG, "armProtectionOnce SKIPPED for key=$callKey — protection snoozed or this call bypassed")
                    return signal
                }
                armProtectionOnce(ctx, label, packageName)
            }
            CallSignal.ENDED -> {
                // Only treat it as the call ending if it's for the call we're tracking
                // (lockedNotificationKey).
                if (lockedNotificationKey != null && notificationKey != lockedNotificationKey) {
                    Log.i(TAG, "VOIP notif ENDED for key=$notificationKey but tracked call key=$lockedNotificationKey — ignoring, not our active call")
                } else if (isCallStillActiveByAudio(ctx)) {
                    Log.i(TAG, "notification END ignored — audio mode still ${currentAudioMode(ctx)} (call still active) [source=notification-posted-ended]")
                } else {
                    scheduleConfirmedRelease(ctx, "notification-posted-ended")
                }
            }
            CallSignal.ONGOING -> {
                // Call-notification handoff: the ongoing notification becomes the tracked call key.
                if (protectedForCurrentCall) {
                    lockedNotificationKey = notificationKey
                    pendingReleaseJob?.cancel()
                    pendingReleaseJob = null
                    Log.i(TAG, "call-notification handoff -> key=$notificationKey (ongoing)")
                    if (!CameraFeatureFlags.legacyDeviceOwnerCameraLock(ctx)) CameraToggleController.onCallConnected(ctx)
                }
            }
            CallSignal.NONE -> Unit
        }
        return signal
    }

    internal fun handleNotificationRemoved(ctx: Context, packageName: String, notificationKey: String) {
        // Removals skip the authorization check, but they only act on the tracked key. With no
        // tracked key every removal is ignored, because a real key never equals null.
        if (!VOIP_CALL_PACKAGES.contains(packageName)) return
        if (notificationKey != lockedNotificationKey) {
            Log.i(TAG, "VOIP notif REMOVED for key=$notificationKey but tracked call key=$lockedNotificationKey — ignoring, not our active call (expected: this IS the swap-safe handoff working)")
            return
        }
        // Only release when the call audio is gone; otherwise the audio-mode poller owns the end.
        if (isCallStillActiveByAudio(ctx)) {
            Log.i(TAG, "notification END ignored — audio mode still ${currentAudioMode(ctx)} (call still active) [source=notification-removed]")
            return
        }
        // Defer the release so a re-posted incoming notification can cancel it.
        scheduleConfirmedRelease(ctx, "notification-removed")
    }

    /**
     * Cancelled by INCOMING and ONGOING handoffs; cancellation takes effect at the job's next
     * delay.
     */
    @Volatile private var pendingReleaseJob: Job? = null

    /** Releases protection only after END_CONFIRM_GRACE_MS without call audio. */
    private fun scheduleConfirmedRelease(ctx: Context, source: String) {
        // A second end signal while a release is waiting does not restart the grace window; the
        // first deadline still holds.
        val pending = pendingReleaseJob
        if (pending != null && pending.isActive) {
            Log.i(TAG, "scheduleConfirmedRelease[$source]: already pending — skip duplicate")
            return
        }
        // The job measures elapsed time on the monotonic clock, so wall-clock changes do not
        // shorten or stretch the window.
        pendingReleaseJob = scope.launch {
            // Poll through the grace window; an answered call cancels the release.
            val deadline = SystemClock.elapsedRealtime() + END_CONFIRM_GRACE_MS
            while (SystemClock.elapsedRealtime() < deadline) {
                if (isCallStillActiveByAudio(ctx)) {
                    Log.i(TAG, "deferred release [$source] CANCELLED — call audio active (answered); audio poller owns the end")
                    return@launch
                }
                delay(END_CONFIRM_POLL_MS)
            }
            Log.i(TAG, "deferred release [$source] CONFIRMED — no call audio for ${END_CONFIRM_GRACE_MS}ms")
            endProtectionForCall(ctx)
            // Tracking is cleared only after protection ends, so a removal arriving during the
            // window still matches the tracked key.
            lockedNotificationKey = null
            lastDetectedCallerLabel = null
        }
    }

    private fun currentAudioMode(ctx: Context): Int? {
        val manager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
        return try { manager.mode } catch (_: Exception) { null }
    }

    // MODE_IN_COMMUNICATION (3) or MODE_RINGTONE (1).
    private fun isCallStillActiveByAudio(ctx: Context): Boolean {
        val mode = currentAudioMode(ctx)
        // A null mode (no manager or a failed read) counts as inactive, which lets a release go
        // ahead.
        return mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_RINGTONE
    }

    /**
     * Normalized key used for per-call protection state; a null or blank label
     * maps to "unknown-caller".
     */
    fun callKeyFor(label: String?): String =
        label?.trim()?.lowercase(Locale.getDefault())?.ifBlank { null } ?: "unknown-caller"

    /** Arms camera protection once per call. */
    private fun armProtectionOnce(ctx: Context, label: String?, packageName: String) {
        // The flag is set before the controllers are called, so a repeated INCOMING post for the
        // same call cannot arm or log it twice.
        if (protectedForCurrentCall) {
            Log.i(TAG, "armProtectionOnce: already protected for this call — skip re-assert")
            return
        }
        protectedForCurrentCall = true
        if (CameraFeatureFlags.legacyDeviceOwnerCameraLock(ctx)) {
            CameraLockController.armCameraProtection(ctx, label)
        } else {
            CameraToggleController.requestCameraOffForCall(ctx, label)
        }
        // The notifier and call log run on both controller paths, once per armed call.
        GarmerixNotifier.cameraBlocked(ctx, label)
        BlockedCallLog.record(ctx, label, packageName)
    }

    /** Release the call protection (camera). */
    private fun endProtectionForCall(ctx: Context) {
        if (CameraFeatureFlags.legacyDeviceOwnerCameraLock(ctx)) {
            CameraLockController.releaseCameraForTrust(ctx, "call-end")
        } else {
            CameraToggleController.onCallEnded(ctx)
        }
        // Runs on both controller paths, then resets the per-call flag so the next incoming call
        // can arm again.
        CameraLockController.onCallEnded()
        protectedForCurrentCall = false
        // Consume the one-shot call bypass.
        ProtectionState.clearCallBypass(ctx)
    }

    /**
     * Order decides conflicts. End keywords win over everything, so CATEGORY_CALL with "Call
     * ended" gives ENDED. Ongoing keywords win over the call category. A null category with "is
     * calling" gives INCOMING, while a CATEGORY_MESSAGE saying "incoming call" gives NONE.
     */
    private fun classify(category: String?, title: String, text: String, sub: String = ""): CallSignal {
        val combined = "$title $text $sub".lowercase(Locale.getDefault())
        if (END_KEYWORDS.any { combined.contains(it) }) return CallSignal.ENDED
        if (ONGOING_KEYWORDS.any { combined.contains(it) }) return CallSignal.ONGOING
        if (category == Notification.CATEGORY_CALL) return CallSignal.INCOMING
        // A chat message that mentions a call is not one.
        if (category != Notification.CATEGORY_MESSAGE && INCOMING_KEYWORDS.any { combined.contains(it) }) return CallSignal.INCOMING
        return CallSignal.NONE
    }

    // Caller label from the notification title, falling back to the big title.
    private fun extractCallerLabel(notification: Notification): String? {
        // Blank titles are treated like missing ones, so whitespace-only labels fall through to
        // the big title or null.
        val extras = notification.extras ?: return null
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim()
        if (!title.isNullOrBlank()) return title
        val bigTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG)?.toString()?.trim()
        if (!bigTitle.isNullOrBlank()) return bigTitle
        return null
    }

    // Drives the detector with synthetic notifications for testing.
    fun simulate(context: Context, packageName: String, label: String, phase: String) {
        val ctx = context.applicationContext
        val result = when (phase) {
            "ongoing" -> handleNotificationPosted(ctx, packageName, SIM_ONGOING_KEY, null, "Ongoing Telegram call", label).name
            "incoming" -> handleNotificationPosted(ctx, packageName, SIM_INCOMING_KEY, Notification.CATEGORY_CALL, label, "Incoming call").name
            "ended" -> {
                Log.i(TAG, "SIM: call ended (simulating audio mode leaving MODE_IN_COMMUNICATION)")
                endProtectionForCall(ctx)
                lockedNotificationKey = null
                lastDetectedCallerLabel = null
                "ENDED"
            }
            "removed" -> {
                handleNotificationRemoved(ctx, packageName, SIM_INCOMING_KEY)
                "REMOVED"
            }
            else -> {
                Log.w(TAG, "SIM: unknown phase '$phase' (expected incoming|ongoing|removed|ended) — ignoring")
                return
            }
        }
        // shouldProtect is queried again after the phase has run, so it reflects any bypass
        // consumed by an ended call.
        Log.i("CameraLock", "[SIM] phase=$phase pkg=$packageName -> classified=$result shouldProtect=${ProtectionState.shouldProtect(ctx, callKeyFor(label))} armed=${CameraLockController.isProtected(ctx)} activeCallLabel=${CameraLockController.state.value.activeCallLabel}")
    }
}
