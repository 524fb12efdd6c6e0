package ai.garmerix.guardian.notify

import ai.garmerix.guardian.MainActivity
import ai.garmerix.guardian.R
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.ConcurrentHashMap

/**
 * Posts the app's alerts, using a custom [RemoteViews] layout with a colorized
 * accent for scam, camera and deepfake alerts. Every alert taps into
 * [MainActivity] with the screen to open. Channels:
 * - [CH_SCAM]: scam call / SMS / chat / UPI alerts (high importance).
 * - [CH_CAMERA]: camera-blocked and camera-enabled notices (high importance).
 * - [CH_DEEPFAKE]: possible AI-generated media (high importance).
 * - [CH_SOS_CANCEL]: the SOS cancel window — low importance, silent, with
 *   neutral text only.
 *
 * Each alert id gets its own notification group.
 */
object GarmerixNotifier {
    /**
     * Android keeps a channel under its id once it is created. A renamed id makes a new channel
     * and leaves the old one in system settings.
     */
    private const val CH_SCAM = "garmerix_scam_alerts"
    private const val CH_CAMERA = "garmerix_camera_lock"
    private const val CH_DEEPFAKE = "garmerix_deepfake"
    private const val CH_SOS_CANCEL = "garmerix_sos_cancel_window"

    /** Extra put on the [MainActivity] intent so a notification tap opens the right screen. */
    const val EXTRA_TARGET_SCREEN = "garmerix_target_screen"
    const val SCREEN_MESSAGES = "messages"
    const val SCREEN_CALLS = "calls"
    const val SCREEN_CAMERA = "camera"
    const val SCREEN_CHAT = "chat"
    const val SCREEN_UPI_GUARD = "upi_guard"
    const val SCREEN_VERIFIED_CALL = "verified_call"
    /** Extra naming the item the opened screen highlights (a `FlaggedItem` key on Messages). */
    const val EXTRA_FOCUS_KEY = "garmerix_focus_key"

    /**
     * Each id is the notification id, the group key suffix and the tap PendingIntent request code,
     * so the ids must stay distinct.
     */
    const val ID_SMS = 1001
    const val ID_CHAT = 1002
    const val ID_CALL = 1003
    const val ID_CAMERA = 1004
    const val ID_DEEPFAKE = 1005
    const val ID_CAMERA_TRUSTED = 1006
    const val ID_CALL_AUTO_ENDED = 1007
    const val ID_UPI_GUARD = 1008
    const val ID_SOS_CANCEL_WINDOW = 1009

    /** Extra key the camera-enable notification action passes its caller label on. */
    const val EXTRA_CALLER_LABEL = "ai.garmerix.guardian.cameralock.extra.CALLER_LABEL"

    /**
     * A second post with the same id within this window is dropped, so a burst
     * of identical alerts shows only once.
     */
    private const val THROTTLE_MS = 8_000L
    /**
     * Keyed by notification id. An entry is written on every post that gets past the throttle and
     * is never removed.
     */
    private val lastPostAt = ConcurrentHashMap<Int, Long>()

    /** How long an alert is held back before it is actually posted. */
    private const val POST_DELAY_MS = 2_000L
    /**
     * Delayed posts run on the main thread, whichever thread called the public method.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun ensureChannels(context: Context) {
        // Notification channels exist only from API 26. Older devices rely on the builder's
        // priority and defaults instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Recreating a channel that already exists only updates its name and description.
        // Importance, sound and vibration stay as first created, so edits here do not reach
        // existing installs.
        val scam = NotificationChannel(
            CH_SCAM,
            "Scam alerts",
            NotificationManager.IMPORTANCE_HIGH,
        )
        scam.description = "Warnings when a call, SMS or chat shows scam patterns."
        scam.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        scam.enableVibration(true)
        nm.createNotificationChannel(scam)

        val cam = NotificationChannel(
            CH_CAMERA,
            "Camera protection",
            NotificationManager.IMPORTANCE_HIGH,
        )
        cam.description = "Tells you when the camera was blocked for an incoming video call."
        cam.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        nm.createNotificationChannel(cam)

        val deep = NotificationChannel(
            CH_DEEPFAKE,
            "AI / deepfake alerts",
            NotificationManager.IMPORTANCE_HIGH,
        )
        deep.description = "Warnings when media may be AI-generated."
        deep.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        nm.createNotificationChannel(deep)

        // Deliberately quiet: low importance, no sound or vibration, and no
        // detail on the lock screen.
        val sosCancel = NotificationChannel(
            CH_SOS_CANCEL,
            "Guardian reminders",
            NotificationManager.IMPORTANCE_LOW,
        )
        sosCancel.description =
            "Quiet, low-priority reminders — never sound, vibration, or lock-screen detail."
        sosCancel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        sosCancel.enableVibration(false)
        sosCancel.setSound(null, null)
        nm.createNotificationChannel(sosCancel)
    }

    private fun tapIntent(context: Context, targetScreen: String, requestCode: Int, focusKey: String?): PendingIntent {
        // CLEAR_TOP together with SINGLE_TOP lets an already running
        // MainActivity receive this intent, with its target screen extra.
        val open = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed because the context may be the application context, not an
            // activity.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(EXTRA_TARGET_SCREEN, targetScreen)
            putExtra(EXTRA_FOCUS_KEY, focusKey)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. FLAG_IMMUTABLE satisfies the explicit mutability that API 31+ requires.
        return PendingIntent.getActivity(
            context,
            requestCode,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun post(
        context: Context,
        channel: String,
        id: Int,
        title: String,
        body: String,
        targetScreen: String,
        actions: List<NotificationCompat.Action> = emptyList(),
        focusKey: String? = null,
    ) {
        // Holds every alert back by POST_DELAY_MS; the throttle is checked
        // when it actually fires. Uses applicationContext since the caller's
        // context may be gone by then.
        val safeContext = context.applicationContext
        // Each call schedules its own runnable, and the runnables fire in call order. For example,
        // two SMS alerts at 0 s and 5 s fire at 2 s and 7 s, and the second is dropped because 5 s
        // is under THROTTLE_MS.
        mainHandler.postDelayed(
            { postNow(safeContext, channel, id, title, body, targetScreen, actions, focusKey) },
            POST_DELAY_MS,
        )
    }

    private fun postNow(
        context: Context,
        channel: String,
        id: Int,
        title: String,
        body: String,
        targetScreen: String,
        actions: List<NotificationCompat.Action> = emptyList(),
        focusKey: String? = null,
    ) {
        val now = System.currentTimeMillis()
        val prior = lastPostAt[id]
        // For example, with a prior post at 10_000 ms, a post at 17_999 is dropped and one at
        // 18_000 goes through.
        if (prior != null && now - prior < THROTTLE_MS) return
        // Recorded before notify, so a post whose notify fails still starts the throttle window.
        lastPostAt[id] = now
        // On API 26+ the channel must exist before notify, so it is ensured on every post.
        ensureChannels(context)
        // The literal is a Long because it exceeds Int.MAX_VALUE. toInt keeps the same 32 ARGB
        // bits as a negative Int.
        val brand = 0xFFEF4444.toInt()
        // Custom layout, used for both the collapsed and the expanded view.
        val custom = RemoteViews(context.packageName, R.layout.notif_scam_alert)
        custom.setTextViewText(R.id.notif_title, title)
        custom.setTextViewText(R.id.notif_body, body)
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.mipmap.ic_launcher)
            // Plain title/text as well, for accessibility and as a fallback
            // to the custom layout.
            .setContentTitle(title)
            .setContentText(body)
            .setCustomContentView(custom)
            .setCustomBigContentView(custom)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setColor(brand)
            .setColorized(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setGroup("garmerix_alert_" + id)
            // Alert for every notification in the group, not just the summary.
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
            // Timestamp set to the actual post time.
            .setWhen(now)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setContentIntent(tapIntent(context, targetScreen, id, focusKey))
        for (action in actions) {
            builder.addAction(action)
        }
        val notification = builder.build()
        // Any exception from notify is swallowed.
        runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
    }

    /**
     * ID_SMS is fixed, so a newer scam SMS alert replaces the shown one and is throttled against
     * it.
     */
    fun scamSms(context: Context, sender: String, category: String, detail: String, focusKey: String) {
        post(
            context,
            CH_SCAM,
            ID_SMS,
            "⚠ Possible scam SMS — $category",
            "This message from $sender shows signs of a $category. " +
                "Don't tap its links, and never share an OTP or bank details. " +
                "Tap to see why ExampleGuard flagged it.",
            SCREEN_MESSAGES,
            focusKey = focusKey,
        )
    }

    fun scamChat(context: Context, appLabel: String, sender: String, category: String, detail: String, focusKey: String) {
        post(
            context,
            CH_SCAM,
            ID_CHAT,
            "⚠ Possible scam on $appLabel — $category",
            "A $appLabel message from $sender looks like a $category. " +
                "Do not pay, and do not share codes or personal details. " +
                "Tap to see why this looks like a trap.",
            SCREEN_MESSAGES,
            focusKey = focusKey,
        )
    }

    /**
     * [detail] is followed directly by " Do not share…", so it reads best ending in a full stop.
     */
    fun scamCall(context: Context, category: String, detail: String) {
        post(
            context,
            CH_SCAM,
            ID_CALL,
            "Possible scam call — $category",
            "$detail Do not share OTP, do not transfer money, do not follow instructions from this caller.",
            SCREEN_CALLS,
        )
    }

    /**
     * Fired when a call matched a scam category. [disconnected] is true when
     * the call was ended automatically; otherwise the copy says it could not
     * be ended and tells the user to hang up.
     */
    fun scamCallAutoEnded(context: Context, category: String, disconnected: Boolean) {
        // Both outcomes share ID_CALL_AUTO_ENDED, and only the title and body differ.
        val body = if (disconnected) {
            "ExampleGuard ended this call automatically after it matched $category. " +
                "If this was a mistake, you can call the number back yourself."
        } else {
            "ExampleGuard detected $category on this call but could not end it " +
                "automatically on this device. Hang up now if you suspect a scam."
        }
        post(
            context,
            CH_SCAM,
            ID_CALL_AUTO_ENDED,
            if (disconnected) "Call ended automatically — scam detected" else "Scam detected on a call",
            body,
            SCREEN_CALLS,
        )
    }

    private fun enableCameraActionIntent(context: Context, caller: String?): PendingIntent {
        // Notification action that sends a broadcast to CameraLockActionReceiver
        // instead of opening the activity.
        val appContext = context.applicationContext
        val action = Intent().apply {
            // The receiver is named by its class name string. Moving or renaming that class needs
            // this string updated.
            component = android.content.ComponentName(
                appContext,
                "ai.garmerix.guardian.cameralock.CameraLockActionReceiver",
            )
            this.action = "ai.garmerix.guardian.cameralock.action.ENABLE_CAMERA_FROM_NOTIFICATION"
            putExtra(EXTRA_CALLER_LABEL, caller)
        }
        // The request code differs per caller, so each caller's action keeps its own label extra.
        // A null caller gives 1004. A large hashCode wraps on overflow, which still yields a valid
        // code.
        return PendingIntent.getBroadcast(
            appContext,
            1004 + (caller?.hashCode() ?: 0),
            action,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Tells the user the camera was blocked for an incoming video call, with an action to enable it. */
    fun cameraBlocked(context: Context, caller: String?) {
        // Only null drops the name. An empty or blank caller still produces " from ".
        val who = if (caller == null) "" else " from $caller"
        val action = NotificationCompat.Action.Builder(
            R.mipmap.ic_launcher,
            "Enable my camera",
            enableCameraActionIntent(context, caller),
        ).build()
        post(
            context,
            CH_CAMERA,
            ID_CAMERA,
            "Camera blocked for incoming video call",
            "ExampleGuard blocked your camera for a video call$who so it can't record you before you see who it is. " +
                "Open the app to allow your camera if you trust this caller.",
            SCREEN_CAMERA,
            listOf(action),
        )
    }

    /**
     * Confirms the camera was enabled for the current call only, naming
     * [caller] when it is known.
     */
    fun callerTrusted(context: Context, caller: String?) {
        // A blank caller is treated like null here and gets the generic text.
        post(
            context,
            CH_CAMERA,
            ID_CAMERA_TRUSTED,
            "Camera enabled",
            if (caller.isNullOrBlank()) {
                "Camera enabled for this call only."
            } else {
                "Camera enabled for this call only — $caller will be blocked again on their next call."
            },
            SCREEN_CAMERA,
        )
    }

    /**
     * Warns about a suspicious UPI payment. [reason] is shown as-is, followed
     * by [vpa] so the user can compare it with what they were asked to pay.
     */
    fun upiScamWarning(context: Context, vpa: String, reason: String) {
        post(
            context,
            CH_SCAM,
            ID_UPI_GUARD,
            "⚠ Suspicious UPI payment",
            "$reason Do not complete this payment to $vpa unless you're certain it's correct.",
            SCREEN_UPI_GUARD,
        )
    }

    /**
     * Quiet notification for the SOS cancel window on the [CH_SOS_CANCEL]
     * channel, with "Cancel" and "Not now" actions. [neutralText] is the only
     * text it shows, so it should not reveal the SOS.
     */
    fun sosCancelWindow(
        context: Context,
        neutralText: String,
        cancelIntent: PendingIntent,
        snoozeIntent: PendingIntent,
    ) {
        // Posted directly, so there is no POST_DELAY_MS hold-back, no throttle and no colorized
        // custom layout.
        ensureChannels(context)
        val actions = listOf(
            NotificationCompat.Action.Builder(
                R.mipmap.ic_launcher,
                "Cancel",
                cancelIntent,
            ).build(),
            NotificationCompat.Action.Builder(
                R.mipmap.ic_launcher,
                "Not now",
                snoozeIntent,
            ).build(),
        )
        // The id is fixed, so a repeat call replaces the current cancel-window notification rather
        // than adding another.
        val notification = NotificationCompat.Builder(context, CH_SOS_CANCEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(neutralText)
            .setContentText(" ")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .setOngoing(false)
            // Not dismissed by a tap; it is removed explicitly via
            // cancelSosCancelWindowNotification.
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .apply { actions.forEach { addAction(it) } }
            .build()
        // Any exception from notify is swallowed, so the caller gets no signal that nothing was
        // shown.
        runCatching {
            NotificationManagerCompat.from(context).notify(ID_SOS_CANCEL_WINDOW, notification)
        }
    }

    /**
     * Cancels only the SOS cancel window notification (by ID), leaving every
     * other notification of the app in place.
     */
    fun cancelSosCancelWindowNotification(context: Context) {
        runCatching {
            // Cancels by the same fixed id used in sosCancelWindow.
            NotificationManagerCompat.from(context).cancel(ID_SOS_CANCEL_WINDOW)
        }
    }

    fun deepfakeDetected(context: Context, detail: String) {
        // A tap on a deepfake alert opens SCREEN_CALLS.
        post(
            context,
            CH_DEEPFAKE,
            ID_DEEPFAKE,
            "Possible AI / deepfake content",
            "$detail Don't trust or forward this without verifying.",
            SCREEN_CALLS,
        )
    }
}
