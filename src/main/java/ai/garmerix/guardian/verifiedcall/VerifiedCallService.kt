/*
 * Runs a foreground service that carries out every Verified Call action delivered to
 * onStartCommand. These actions are username registration and chat, outgoing and incoming username
 * calls (including calls announced by a push), and room-code sessions over LAN or a WebSocket
 * relay. Callbacks from signaling, WebRTC and the speech engine are re-posted to the main looper,
 * most through postSessionWork, so per-call fields change on one thread and endSession can drop
 * queued call work by its token. A call starts with resetSessionState, which bumps
 * sessionGeneration, and then buildWebRtcClient, which wires a LiveScamMatcher and an ASR engine
 * into the media pipeline. Each recognized chunk then flows through handleChunk to the overlay,
 * the notification and VerifiedCallRepository, the shared state the UI reads. endSession tears the
 * call down and then either returns to the ready state on the username connection or stops the
 * service.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.MainActivity
import ai.garmerix.guardian.R
import ai.garmerix.guardian.auth.AuthApi
import ai.garmerix.guardian.callanalysis.CallOverlay
import ai.garmerix.guardian.callanalysis.CallStateWatcher
import ai.garmerix.guardian.callanalysis.ConversationRiskEngine
import ai.garmerix.guardian.callanalysis.LiveScamMatcher
import ai.garmerix.guardian.callanalysis.VoskTranscriber
import ai.garmerix.guardian.callanalysis.appendTranscriptDelta
import ai.garmerix.guardian.callanalysis.asr.AsrEngine
import ai.garmerix.guardian.callanalysis.asr.AsrEngines
import ai.garmerix.guardian.callanalysis.asr.AsrModelRegistry
import ai.garmerix.guardian.callanalysis.asr.AsrSettings
import ai.garmerix.guardian.chat.ChatForegroundTracker
import ai.garmerix.guardian.chat.ChatRepository
import ai.garmerix.guardian.push.FcmTokenManager
import ai.garmerix.guardian.push.FcmTokenStore
import ai.garmerix.guardian.storage.SecurePrefs
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.CallPhase
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.RegistrationState
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Role

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Foreground service that runs a Garmerix Verified Call: username registration
 * and chat over [UsernameSignaling], LAN ([LanSignaling]) and join-by-code
 * ([WsSignaling]) sessions, the [WebRtcClient] media pipeline, and on-device
 * scam detection of the live transcript through [LiveScamMatcher].
 */
class VerifiedCallService : Service() {

    /**
     * Builds the CallStyle ringing notification. Its answer button opens MainActivity with
     * EXTRA_ACCEPT_INCOMING_CALL, and its decline button sends ACTION_DECLINE_CALL back to this
     * service. It is posted under the fixed INCOMING_CALL_NOTIFICATION_ID, so a second ring
     * replaces the first and dismissIncomingCallNotification removes it. Callers run startRinging
     * first, which supplies the sound and vibration.
     */
    private fun showIncomingCallNotification(fromUsername: String) {
        // On API 26+ the channel has to exist before notify, or the notification is not shown.
        // Creating a channel that already exists again changes nothing important, so this runs on
        // every ring.
        ensureIncomingCallChannel()
        // CallStyle needs a Person for the caller, and the username is the only name available
        // here.
        val caller = Person.Builder().setName(fromUsername).setImportant(true).build()
        val fullScreen = fullScreenCallPendingIntent()
        val answer = acceptCallActivityPendingIntent()
        // Decline is a PendingIntent.getService intent, so declining reaches
        // handleDeclineIncomingCall without opening any activity.
        val decline = servicePendingIntent(ACTION_DECLINE_CALL, REQUEST_CODE_DECLINE_CALL)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID_INCOMING)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("$fromUsername is calling")
            .setContentText("Garmerix Verified Call")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            // Full-screen intent so a locked phone shows the ringing UI; the
            // system may still degrade it to a heads-up notification.
            .setFullScreenIntent(fullScreen, true)
            .setContentIntent(fullScreen)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer),
            )
            .addPerson(caller)
            .build()
        // Wrapped so an exception from the notification manager cannot stop
        // launchFullScreenRinging from running below.
        runCatching {
            getSystemService(NotificationManager::class.java)?.notify(INCOMING_CALL_NOTIFICATION_ID, notification)
        }
        launchFullScreenRinging()
    }

    /**
     * Opens [MainActivity] on the Verified Call screen so the ringing UI is
     * shown, but only when the draw-over-other-apps permission is granted;
     * otherwise the incoming-call notification alone rings.
     */
    private fun launchFullScreenRinging() {
        // Android restricts activity launches from background services, and holding the
        // draw-over-other-apps grant is one of the exemptions, so the launch is attempted only
        // with it.
        if (!Settings.canDrawOverlays(this)) {
            // No grant -> no launch; the notification CallStyle still rings.
            Log.i(TAG, "[VerifiedCall] no overlay permission — relying on the heads-up/lock-screen notification to ring")
            return
        }
        // Same target and flags as fullScreenCallPendingIntent. NEW_TASK is required when starting
        // an activity from a service, and CLEAR_TOP with SINGLE_TOP reuses a running MainActivity
        // through onNewIntent instead of stacking a second copy.
        val ringUi = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("garmerix_target_screen", "verified_call")
        }
        try {
            startActivity(ringUi)
            Log.i(TAG, "[VerifiedCall] full-screen ringing UI launched")
        } catch (t: Throwable) {
            // Never crash the ring over a launch failure — the notification
            // CallStyle is still ringing for the user.
            Log.w(TAG, "[VerifiedCall] could not launch full-screen ringing UI — notification still ringing", t)
        }
    }

    /**
     * Answer action: same screen as the full-screen intent, plus EXTRA_ACCEPT_INCOMING_CALL set to
     * true, so the activity can accept the call instead of only showing the ringing screen.
     */
    private fun acceptCallActivityPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("garmerix_target_screen", "verified_call")
            putExtra(EXTRA_ACCEPT_INCOMING_CALL, true)
        }
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+. FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing PendingIntent with the same request code and intent.
        return PendingIntent.getActivity(
            this,
            REQUEST_CODE_ACCEPT_FROM_NOTIFICATION,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Called on accept, decline, end of session and every pre-setup failure, whether or not a
     * ringing notification is showing. Any exception is swallowed so those teardown paths keep
     * going.
     */
    private fun dismissIncomingCallNotification() {
        runCatching {
            getSystemService(NotificationManager::class.java)?.cancel(INCOMING_CALL_NOTIFICATION_ID)
        }
    }

    /**
     * Tapping the notification body or the full-screen intent only shows the Verified Call screen;
     * the call is still unanswered until the user accepts there.
     */
    private fun fullScreenCallPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("garmerix_target_screen", "verified_call")
        }
        return PendingIntent.getActivity(
            this,
            REQUEST_CODE_FULLSCREEN_CALL,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Channels exist only on API 26+; older devices rely on the notification's own PRIORITY_MAX.
     * IMPORTANCE_HIGH lets the call appear as heads-up, and VISIBILITY_PUBLIC keeps the caller's
     * name visible on the lock screen.
     */
    private fun ensureIncomingCallChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID_INCOMING, "Incoming Verified Calls", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Rings when someone calls you on Garmerix Verified Call."
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // The vibration comes from startRinging's own Vibrator waveform, so the channel
                // adds no pattern of its own on top of it.
                enableVibration(false)
            },
        )
    }

    /**
     * Surfaces an incoming chat message as its own notification. The caller
     * skips this when the user is already looking at that conversation
     * ([ChatForegroundTracker]).
     */
    private fun showIncomingMessageNotification(fromUsername: String, text: String) {
        // Created on demand like the incoming-call channel, so the first message on a fresh
        // install still gets a channel.
        ensureMessageChannel()
        // BigTextStyle lets a long message expand in the shade. The collapsed view shows the
        // sender as title and the text as given.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID_MESSAGE)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(fromUsername)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(messageTapPendingIntent(fromUsername))
            .build()
        // The id is derived from the sender, so each conversation holds a single notification and
        // a newer message from the same sender replaces the older one.
        runCatching {
            getSystemService(NotificationManager::class.java)?.notify(messageNotificationId(fromUsername), notification)
        }
    }

    /** Opens MainActivity on the Verified Call screen with the sender's
     * username attached, one pending intent per conversation. */
    private fun messageTapPendingIntent(fromUsername: String): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("garmerix_target_screen", "verified_call")
            putExtra(EXTRA_MESSAGE_PEER_USERNAME, fromUsername)
        }
        // The request code differs per sender so each conversation keeps its own PendingIntent.
        // With one shared code, FLAG_UPDATE_CURRENT would rewrite the username extra of every
        // earlier message notification.
        return PendingIntent.getActivity(
            this,
            REQUEST_CODE_MESSAGE_BASE + fromUsername.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Example: the username "a" has hashCode 97, giving id 2120 + 97 = 2217 (and request code 2130
     * + 97 = 2227). Int addition wraps on overflow, so large or negative hash codes still yield a
     * usable Int.
     */
    private fun messageNotificationId(fromUsername: String): Int =
        MESSAGE_NOTIFICATION_ID_BASE + fromUsername.hashCode()

    /**
     * Channel for chat messages, kept separate from the call channels so users can mute messages
     * without silencing incoming calls.
     */
    private fun ensureMessageChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID_MESSAGE, "Verified Call messages", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "New chat messages while you aren't already looking at that conversation."
                // Message text can reveal private in-app conversations, so
                // keep it off the lock screen until the device is unlocked.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
    }

    /**
     * Plays the default ringtone and vibrates until stopRinging. The two halves sit in separate
     * try blocks, so a device that fails at one still gets the other. The Ringtone is stored in
     * its field before playing so stopRinging and the API 26/27 replay loop can reach it.
     */
    private fun startRinging() {
        stopRinging()
        try {
            // getRingtone can return null when no usable ringtone is found. ringtone then stays
            // null, the replay loop is not scheduled, and only vibration runs.
            val uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(this, uri)?.apply {
                // USAGE_NOTIFICATION_RINGTONE plays the sound as a ringtone, so it follows the
                // ring volume instead of media volume.
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            }
            // Ringtone.setLooping exists from API 28 (P). Older releases fall back to
            // scheduleRingtoneReplay a few lines below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone?.isLooping = true
            }
            ringtone?.play()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                scheduleRingtoneReplay()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "[VerifiedCall][Username] could not play ringtone", t)
        }
        try {
            // VibratorManager is the API 31+ way to get the default vibrator. Earlier releases get
            // the Vibrator service directly.
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VibratorManager::class.java))?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Vibrator::class.java)
            }
            // Repeat index 0 restarts the waveform from its first entry, so the 800 ms on / 600 ms
            // off cycle runs until vibrator.cancel in stopRinging.
            vibrator?.vibrate(VibrationEffect.createWaveform(RING_VIBRATION_PATTERN, 0))
        } catch (t: Throwable) {
            Log.w(TAG, "[VerifiedCall][Username] could not vibrate", t)
        }
    }

    /**
     * API 26/27 lack [android.media.Ringtone.setLooping], so replay the same
     * ringtone every few seconds until ringing stops. Each run checks that
     * the ringtone is still the active one.
     */
    private fun scheduleRingtoneReplay() {
        // The Ringtone is captured so each run can tell whether stopRinging or a newer
        // startRinging has replaced it. With no ringtone there is nothing to replay and no loop is
        // scheduled.
        val active = ringtone ?: return
        // Each run replays the sound and then re-posts itself RING_LOOP_INTERVAL_MS later, so
        // replays happen about 4 s, 8 s, 12 s and so on after ringing starts. Because the loop is
        // posted with sessionWorkToken, endSession's token removal cancels it as well.
        val loop = object : Runnable {
            override fun run() {
                // Identity check, not equality: once the field is cleared or holds a different
                // Ringtone, this stale loop ends without re-posting.
                if (ringtone !== active) return
                try {
                    // A failed replay is ignored, so the loop still re-posts and tries again on
                    // the next tick.
                    active.play()
                } catch (_: Throwable) {
                }
                mainHandler.postAtTime(
                    this,
                    sessionWorkToken,
                    SystemClock.uptimeMillis() + RING_LOOP_INTERVAL_MS,
                )
            }
        }
        ringtoneLoopRunnable = loop
        mainHandler.postAtTime(loop, sessionWorkToken, SystemClock.uptimeMillis() + RING_LOOP_INTERVAL_MS)
    }

    /**
     * Can be called when nothing is ringing, since every field it touches may be null. Accept,
     * decline, session end, sign-out and onDestroy all call it. The replay runnable is removed
     * first so it cannot restart the sound after stop.
     */
    private fun stopRinging() {
        ringtoneLoopRunnable?.let(mainHandler::removeCallbacks)
        ringtoneLoopRunnable = null
        try {
            ringtone?.stop()
        } catch (_: Throwable) {
        }
        ringtone = null
        try {
            vibrator?.cancel()
        } catch (_: Throwable) {
        }
        vibrator = null
    }

    companion object {
        private const val TAG = "VerifiedCall"

        /**
         * Shared by startForegroundCompat and updateNotification, so every status update replaces
         * the foreground notification in place instead of adding another.
         */
        private const val NOTIFICATION_ID = 2101
        private const val CHANNEL_ID = "garmerix_verified_call_status"
        private const val CHANNEL_ID_MESSAGE = "garmerix_verified_call_message"
        private const val REQUEST_CODE_MUTE = 2102
        private const val REQUEST_CODE_HANGUP = 2103

        /**
         * Fixed id, so at most one incoming-call notification exists at a time.
         */
        private const val INCOMING_CALL_NOTIFICATION_ID = 2110
        private const val CHANNEL_ID_INCOMING = "garmerix_verified_call_incoming"
        private const val REQUEST_CODE_ACCEPT_CALL = 2111
        private const val REQUEST_CODE_DECLINE_CALL = 2112
        /**
         * Request code of the full-screen and content-tap activity intent; it differs from the
         * answer action's code so the two never share extras.
         */
        private const val REQUEST_CODE_FULLSCREEN_CALL = 2113
        /** requestCode for the notification's "accept" action, distinct from
         * [REQUEST_CODE_FULLSCREEN_CALL] so the two [PendingIntent]s are never
         * collapsed together by `FLAG_UPDATE_CURRENT`. */
        private const val REQUEST_CODE_ACCEPT_FROM_NOTIFICATION = 2114
        /**
         * Base values for per-sender notification ids and request codes. Each is offset by the
         * username's hashCode in messageNotificationId and messageTapPendingIntent.
         */
        private const val MESSAGE_NOTIFICATION_ID_BASE = 2120
        private const val REQUEST_CODE_MESSAGE_BASE = 2130

        /**
         * Replay period of the API 26/27 ringtone loop.
         */
        private const val RING_LOOP_INTERVAL_MS = 4_000L
        /** Vibration waveform for ringing: no delay, 800 ms on, 600 ms off, repeated. */
        private val RING_VIBRATION_PATTERN = longArrayOf(0L, 800L, 600L)

        /**
         * These public actions and extras are the intent contract for starting this service, and
         * onStartCommand dispatches on the action. ACTION_HOST and ACTION_JOIN carry
         * EXTRA_ROOM_CODE; ACTION_JOIN_WS also carries EXTRA_SIGNALING_URL.
         */
        const val ACTION_HOST = "ai.garmerix.guardian.verifiedcall.action.HOST"
        const val ACTION_JOIN = "ai.garmerix.guardian.verifiedcall.action.JOIN"
        const val EXTRA_ROOM_CODE = "ai.garmerix.guardian.verifiedcall.extra.ROOM_CODE"
        const val ACTION_JOIN_WS = "ai.garmerix.guardian.verifiedcall.action.JOIN_WS"
        const val EXTRA_SIGNALING_URL = "ai.garmerix.guardian.verifiedcall.extra.SIGNALING_URL"

        // Username mode.
        const val ACTION_REGISTER = "ai.garmerix.guardian.verifiedcall.action.REGISTER"
        /**
         * Username-mode actions use EXTRA_PEER_USERNAME for the other user, including the caller
         * in ACTION_PUSH_INCOMING_CALL and the recipient in ACTION_SEND_MESSAGE.
         */
        const val ACTION_CALL_USERNAME = "ai.garmerix.guardian.verifiedcall.action.CALL_USERNAME"
        const val EXTRA_PEER_USERNAME = "ai.garmerix.guardian.verifiedcall.extra.PEER_USERNAME"
        const val ACTION_SEND_MESSAGE = "ai.garmerix.guardian.verifiedcall.action.SEND_MESSAGE"
        /**
         * Also set on a message notification's tap intent to name the conversation to open.
         */
        const val EXTRA_MESSAGE_PEER_USERNAME = "ai.garmerix.guardian.verifiedcall.extra.MESSAGE_PEER_USERNAME"
        const val EXTRA_MESSAGE_TEXT = "ai.garmerix.guardian.verifiedcall.extra.MESSAGE_TEXT"
        const val ACTION_ACCEPT_CALL = "ai.garmerix.guardian.verifiedcall.action.ACCEPT_CALL"
        const val ACTION_DECLINE_CALL = "ai.garmerix.guardian.verifiedcall.action.DECLINE_CALL"
        /** In-call controls; [ACTION_HANGUP] is a user-initiated end. */
        const val ACTION_TOGGLE_MUTE = "ai.garmerix.guardian.verifiedcall.action.TOGGLE_MUTE"
        const val ACTION_TOGGLE_SPEAKER = "ai.garmerix.guardian.verifiedcall.action.TOGGLE_SPEAKER"
        const val ACTION_HANGUP = "ai.garmerix.guardian.verifiedcall.action.HANGUP"
        /** Sent when a push wakes the app for an incoming call. See [handlePushIncomingCall]. */
        const val ACTION_PUSH_INCOMING_CALL = "ai.garmerix.guardian.verifiedcall.action.PUSH_INCOMING_CALL"
        /**
         * Boolean extra set to true on the answer action's activity intent.
         */
        const val EXTRA_ACCEPT_INCOMING_CALL = "ai.garmerix.guardian.verifiedcall.extra.ACCEPT_INCOMING_CALL"
        /** How many times a rejected signaling credential is silently re-minted
         * before the failure is reported to the user. */
        private const val MAX_TOKEN_RENEWAL_RETRIES = 2
        private const val AUTO_DISCONNECT_COUNTDOWN_SECONDS = 3
    }

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. The IO dispatcher suits
     * the token requests launched here, which may go over the network. The scope is cancelled in
     * onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Listener and engine callbacks are re-posted to this handler, so most per-call fields are
     * read and written on the main thread only.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /** Token attached to every per-session callback so [endSession] can drop
     * them all at once. */
    private val sessionWorkToken = Any()
    /**
     * Set only after the system accepted the registration; unregisterConnectivityCallback uses it
     * as the sign that there is something to remove.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Holds the whole transcript of the current call, built chunk by chunk through
     * appendTranscriptDelta and emptied in resetSessionState.
     */
    private val transcriptBuilder = StringBuilder()

    /**
     * Non-null from a successful buildWebRtcClient until endSession. handleSignalingMessage drops
     * every message while it is null.
     */
    private var webRtcClient: WebRtcClient? = null
    /** The [sessionGeneration] the current [webRtcClient] was built for, or
     * -1 if none has been built yet -- see [buildWebRtcClient]. */
    private var webRtcClientGeneration: Long = -1L
    /**
     * Held so stopRinging can cancel exactly the vibrator that startRinging started.
     */
    private var vibrator: Vibrator? = null
    private var ringtone: Ringtone? = null
    /** Recurring API 26/27 replay handle, posted with [sessionWorkToken]. */
    private var ringtoneLoopRunnable: Runnable? = null
    /** Set once the persistent scam warning has been raised for this call. */
    @Volatile private var scamWarningRaised: Boolean = false
    /** Per-call: the SOS warning is reported to the matcher at most once.
     * Cleared in [resetSessionState]. */
    @Volatile private var sosWarningShownForCall: Boolean = false
    /** Guards [endSession] against re-entry while a session is being torn
     * down. Cleared in [resetSessionState] and once the service returns to
     * the ready state. */
    @Volatile private var sessionEnding = false

    /**
     * At most one instance of each transport. lanSignaling and wsSignaling live for one room
     * session, while usernameSignaling outlives calls and keeps the device registered between
     * them.
     */
    private var lanSignaling: LanSignaling? = null
    private var wsSignaling: WsSignaling? = null
    private var usernameSignaling: UsernameSignaling? = null
    /**
     * True while handleActionRegister resolves a token off the main thread, so a second
     * ACTION_REGISTER arriving in that window is ignored.
     */
    private var registrationInFlight = false
    /**
     * Counts silent re-mints in onAuthInvalid; onRegistered resets it to 0.
     */
    private var tokenRenewalRetries = 0
    /** The live scam matcher for the current call. */
    private var matcher: LiveScamMatcher? = null
    /** The speech-recognition engine feeding this session's [matcher]. */
    private var asrEngine: AsrEngine? = null
    /** The model this session started on, used to find the switch counterpart. */
    private var sessionStartModelId: String = AsrModelRegistry.SMALL_EN_IN.modelId

    /** Username of the caller currently ringing this device, if any. */
    @Volatile
    private var incomingCallFrom: String? = null

    /** Increased for every new call so a client built for an older call can be told apart. */
    @Volatile private var sessionGeneration: Long = 0L

    /**
     * HOST for the caller or room host, JOIN for the answering side. Each session entry point sets
     * it before the WebRTC client exists, and it decides who creates the SDP offer.
     */
    @Volatile
    private var role: Role? = null

    /**
     * Handles callbacks from the username connection. Every handler re-posts with plain
     * mainHandler.post, not postSessionWork, so registration, chat and presence updates are not
     * removed when endSession drops session-tagged work.
     */
    private val usernameSignalingListener = object : UsernameSignaling.Listener {
        override fun onRegistered(username: String) {
            mainHandler.post {
                Log.i(TAG, """[VerifiedCall][Username] registered as "$username"""")
                VerifiedCallRepository.update {
                    it.copy(registrationState = RegistrationState.REGISTERED, myUsername = username, phase = CallPhase.IDLE)
                }
                updateNotification("Garmerix Verified Call — ready to receive calls ($username).")
                // A successful register ends any renewal streak, so the next rejected credential
                // again gets the full MAX_TOKEN_RENEWAL_RETRIES silent attempts.
                tokenRenewalRetries = 0
                // Messages composed while offline are re-sent only now, once the connection is
                // registered and can carry them.
                flushPendingChatMessages()
            }
        }

        override fun onMessageReceived(from: String, id: String, text: String, ts: Long) {
            mainHandler.post {
                // The message is stored before any notification decision, so the conversation
                // keeps it even when the user is already viewing that chat. A storage failure is
                // only logged and the notification check still runs.
                runCatching { ChatRepository.onIncoming(applicationContext, from, id, text, ts) }
                    .onFailure { Log.w(TAG, "[VerifiedCall][Chat] could not store incoming message", it) }
                // activePeerUsername names the conversation currently on screen; when it matches
                // the sender, the message shows there and no notification is raised.
                if (ChatForegroundTracker.activePeerUsername != from) {
                    showIncomingMessageNotification(from, text)
                }
            }
        }

        override fun onMessageDelivered(id: String, to: String) {
            mainHandler.post {
                runCatching { ChatRepository.onDelivered(applicationContext, to, id) }
                    .onFailure { Log.w(TAG, "[VerifiedCall][Chat] could not mark message delivered", it) }
            }
        }

        override fun onMessageFailed(id: String, to: String?, reason: String) {
            mainHandler.post {
                Log.i(TAG, "[VerifiedCall][Chat] message $id failed: $reason")
                // to may be null and is passed through unchanged; ChatRepository decides what a
                // null recipient means.
                runCatching { ChatRepository.onFailed(applicationContext, to, id) }
                    .onFailure { Log.w(TAG, "[VerifiedCall][Chat] could not mark message failed", it) }
            }
        }

        // myUsername is cleared so handleActionRegister's already-registered shortcut cannot
        // match, and a later ACTION_REGISTER makes a new attempt.
        override fun onRegisterFailed(reason: String) {
            mainHandler.post {
                Log.w(TAG, "[VerifiedCall][Username] register failed: $reason")
                VerifiedCallRepository.update {
                    it.copy(registrationState = RegistrationState.UNREGISTERED, myUsername = null, statusMessage = reason)
                }
                updateNotification("Garmerix Verified Call — $reason")
            }
        }

        /**
         * The relay rejected this device's signaling credential. Rather than
         * ending anything, silently re-mint a token and re-register, up to
         * [MAX_TOKEN_RENEWAL_RETRIES] times; after that the failure is shown
         * to the user and the session is left as it is.
         */
        override fun onAuthInvalid(reason: String, code: String) {
            // Only logged here; the counter is read and changed inside the main-thread post below,
            // so renewal bookkeeping stays on one thread.
            Log.w(TAG, """[VerifiedCall][Username] signaling credential rejected (code=$code) — attempting a silent re-mint before touching the session""")
            mainHandler.post {
                // Example with MAX_TOKEN_RENEWAL_RETRIES = 2: the first rejection moves the
                // counter 0 -> 1 and re-mints, the second moves it 1 -> 2 and re-mints, and the
                // third finds 2 >= 2 and shows the reason.
                if (tokenRenewalRetries >= MAX_TOKEN_RENEWAL_RETRIES) {
                    Log.w(TAG, "[VerifiedCall][Username] ${tokenRenewalRetries} re-mints already failed to satisfy the relay — giving up on silent recovery, session left intact")
                    // Marking the state UNREGISTERED and clearing myUsername lets a later
                    // ACTION_REGISTER start over instead of hitting the already-registered
                    // shortcut.
                    VerifiedCallRepository.update {
                        it.copy(
                            statusMessage = reason,
                            registrationState = RegistrationState.UNREGISTERED,
                            myUsername = null,
                        )
                    }
                    updateNotification("Garmerix Verified Call — $reason")
                    return@post
                }
                tokenRenewalRetries += 1
                VerifiedCallRepository.update { it.copy(statusMessage = "Renewing secure call authentication...") }
                serviceScope.launch { silentTokenRecovery(this@VerifiedCallService, code, reason) }
            }
        }

        // The re-mint runs on serviceScope because AuthApi may go over the network. Its result
        // comes back to the main thread before any field or connection is touched.
        private fun startSilentTokenRecovery(reason: String, code: String) {
            serviceScope.launch {
                // Any exception is treated the same as a null result: a failed re-mint.
                val renewed = try {
                    AuthApi.ensureAppToken(applicationContext, true)
                } catch (e: Exception) {
                    null
                }
                mainHandler.post {
                    if (renewed == null) {
                        Log.w(TAG, "[VerifiedCall][Username] silent re-mint failed (code=$code)")
                        // A failed re-mint leaves the current connection and registration state as
                        // they were and only reports the reason.
                        VerifiedCallRepository.update { it.copy(statusMessage = reason) }
                        updateNotification("Garmerix Verified Call — $reason")
                        return@post
                    }
                    // Reconnect with the fresh token through the normal registration path.
                    usernameSignaling?.stop()
                    usernameSignaling = null
                    handleActionRegister()
                }
            }
        }

        override fun onPresence(users: List<UsernameSignaling.PresenceEntry>) {
            mainHandler.post {
                VerifiedCallRepository.update {
                    // Example: three entries give the status "3 ready contact(s) online."
                    PresenceUpdate(users)(it).copy(statusMessage = "${users.size} ready contact(s) online.")
                }
            }
        }

        override fun onIncomingCall(fromUsername: String) {
            mainHandler.post {
                Log.i(TAG, """[VerifiedCall][Username] incoming call from "$fromUsername"""")
                // A push may already have started ringing for this same caller.
                val alreadyRingingForThisCaller = incomingCallFrom == fromUsername
                incomingCallFrom = fromUsername
                if (alreadyRingingForThisCaller) {
                    Log.i(TAG, """[VerifiedCall][Username] already ringing for "$fromUsername" (push got here first) — not re-ringing""")
                    return@post
                }
                // Clear what a previous call left behind before this one starts.
                resetSessionState()
                VerifiedCallRepository.update {
                    it.copy(
                        phase = CallPhase.INCOMING_RINGING,
                        role = Role.JOIN,
                        peerUsername = fromUsername,
                        peerFound = true,
                        statusMessage = "$fromUsername is calling...",
                    )
                }
                // Load the speech model while the phone rings.
                prewarmAsrModel()
                // The sound starts before the notification is built and posted.
                startRinging()
                showIncomingCallNotification(fromUsername)
            }
        }

        override fun onRinging() {
            mainHandler.post { VerifiedCallRepository.update { it.copy(phase = CallPhase.OUTGOING_RINGING) } }
        }

        // Reached when the peer accepts an outgoing call. The client is built only now, then the
        // phase moves to CONNECTING and the overlay is shown.
        override fun onCallAccepted() {
            mainHandler.post {
                val peer = VerifiedCallRepository.state.value.peerUsername
                Log.i(TAG, """[VerifiedCall][Username] $peer accepted the call — negotiating""")
                // A null result means start failed and endSession already ran, so nothing more
                // happens for this call.
                if (buildWebRtcClient() == null) return@post
                VerifiedCallRepository.update {
                    it.copy(phase = CallPhase.CONNECTING, peerFound = true, statusMessage = "$peer accepted. Negotiating media...")
                }
                // Only the caller (HOST) creates the offer, so the two phones
                // never both offer at once.
                if (role == Role.HOST) {
                    webRtcClient?.createOffer()
                } else {
                    Log.w(TAG, "[VerifiedCall] onCallAccepted() fired on the ANSWERING device (role=$role) — not creating a second offer (glare guard, see KDoc)")
                }
                showOverlayAndNotify("Garmerix Verified Call — call with $peer.")
            }
        }

        override fun onCallRejected() {
            mainHandler.post {
                // peerUsername can be null if the repository was reset meanwhile; the message then
                // reads "The other user declined the call."
                val peer = VerifiedCallRepository.state.value.peerUsername
                Log.i(TAG, """[VerifiedCall][Username] $peer declined the call""")
                endCallStateOnly(reason = "${peer ?: "The other user"} declined the call.")
            }
        }

        override fun onCallFailed(reason: String) {
            mainHandler.post {
                Log.w(TAG, "[VerifiedCall][Username] call failed: $reason")
                // Only ringing state is cleared, as for a decline; the username connection stays
                // registered for the next call.
                endCallStateOnly(reason = reason)
            }
        }

        override fun onSignal(json: JSONObject) {
            // Offer, answer and ICE messages relayed by the username server go through the same
            // handleSignalingMessage as the room transports. They are posted without the session
            // token, and handleSignalingMessage drops them once webRtcClient is null.
            mainHandler.post { handleSignalingMessage(json) }
        }

        /** The peer or server ended the call; nothing needs to be sent back. */
        override fun onCallEnded(reason: String) {
            mainHandler.post { endSession(reason = reason, notifyPeer = false) }
        }

        /**
         * The signaling connection dropped. While idle the connection
         * reconnects by itself; during a call or while ringing the session
         * is ended without notifying the peer.
         */
        override fun onTransportError(message: String) {
            mainHandler.post {
                Log.w(TAG, """[VerifiedCall][Username] transport error: $message — reconnecting automatically""")
                VerifiedCallRepository.update { it.copy(statusMessage = message) }
                // No client and no ringing caller means the device is idle, so only the
                // notification changes while the connection reconnects. Otherwise the call cannot
                // go on without signaling and is ended locally. notifyPeer is false because the
                // connection the hangup would travel on has just failed.
                if (webRtcClient == null && incomingCallFrom == null) {
                    updateNotification("Garmerix Verified Call — reconnecting…")
                } else {
                    endSession(message, notifyPeer = false)
                }
            }
        }
    }

    /**
     * LAN callbacks go through postSessionWork, so work queued for a session that endSession has
     * started tearing down is dropped. On connect the HOST starts the offer, while the joining
     * side waits for it.
     */
    private val lanSignalingListener = object : LanSignaling.Listener {
        override fun onConnected() = postSessionWork {
            VerifiedCallRepository.update { it.copy(peerConnected = true, statusMessage = "Connected. Please wait.") }
            if (role == Role.HOST) webRtcClient?.createOffer()
        }
        override fun onMessage(json: JSONObject) = onTransportMessage(json)
        override fun onDisconnected(reason: String) = onTransportDisconnected(reason)
        override fun onError(message: String) = onTransportError(message)
    }

    private val wsSignalingListener = object : SignalingTransport.Listener {
        // Join by code is always the JOIN side, so connecting only updates state and waits for the
        // host's offer.
        override fun onConnected() = postSessionWork { VerifiedCallRepository.update { it.copy(peerConnected = true, statusMessage = "Connected. Please wait.") } }
        override fun onMessage(json: JSONObject) = onTransportMessage(json)
        override fun onDisconnected(reason: String) = onTransportDisconnected(reason)
        override fun onError(message: String) = onTransportError(message)
    }

    private val webRtcListener = object : WebRtcClient.Listener {
        // canonicalForm gives the lowercase type name, "offer" or "answer", which matches the type
        // strings handleSignalingMessage switches on at the other end.
        override fun onLocalSdp(sdp: SessionDescription) = postSessionWork {
            sendSignal(JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description))
        }

        override fun onIceCandidate(candidate: IceCandidate) = postSessionWork {
            // The field names sent here (sdpMid, sdpMLineIndex, candidate) are the ones
            // handleSignalingMessage reads back on the other phone.
            sendSignal(
                JSONObject()
                    .put("type", "ice")
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
                    .put("candidate", candidate.sdp),
            )
        }

        override fun onConnectionStateChange(state: PeerConnection.PeerConnectionState) = postSessionWork {
            when (state) {
                PeerConnection.PeerConnectionState.CONNECTED -> VerifiedCallRepository.update {
                    it.copy(phase = CallPhase.CONNECTED, peerConnected = true, statusMessage = "Connected.")
                }
                // FAILED ends the call and, through endSession's default, tells the peer.
                // DISCONNECTED and every other state fall through to Unit, so the connection is
                // left to recover on its own.
                PeerConnection.PeerConnectionState.FAILED -> endSession("The call connection failed.")
                else -> Unit
            }
        }

        override fun onRemoteAudioFlowing() {
            // Only logged; transcription is driven by the ASR engine handed to WebRtcClient, not
            // by this callback.
            Log.i(TAG, "[VerifiedCall] remote audio is flowing — Vosk fed mode should start producing transcript")
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The connectivity callback lives for the whole service, not for one call, and onDestroy
        // unregisters it.
        registerConnectivityCallback()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "[VerifiedCall] onStartCommand action=${intent?.action}")
        // Go foreground on every path, since callers start this service with
        // startForegroundService().
        startForegroundCompat(buildStatusNotification("Starting Garmerix Verified Call…"))
        when (intent?.action) {
            ACTION_REGISTER -> handleActionRegister()
            // Missing extras become empty strings through orEmpty. Each handler treats blank input
            // as either a no-op or a failed start, so a malformed intent never builds a call.
            ACTION_CALL_USERNAME -> handleActionCallUsername(intent?.getStringExtra(EXTRA_PEER_USERNAME).orEmpty())
            ACTION_SEND_MESSAGE -> handleActionSendMessage(
                intent?.getStringExtra(EXTRA_PEER_USERNAME).orEmpty(),
                intent?.getStringExtra(EXTRA_MESSAGE_TEXT).orEmpty(),
            )
            ACTION_PUSH_INCOMING_CALL -> handlePushIncomingCall(fromUsername = intent?.getStringExtra(EXTRA_PEER_USERNAME).orEmpty())
            ACTION_ACCEPT_CALL -> handleAcceptIncomingCall()
            ACTION_DECLINE_CALL -> handleDeclineIncomingCall()
            ACTION_TOGGLE_MUTE -> toggleMute()
            ACTION_TOGGLE_SPEAKER -> toggleSpeaker()
            // A user hang-up tells the peer, unlike endings started by the peer or by a transport
            // failure.
            ACTION_HANGUP -> endSession(reason = "Call ended.", notifyPeer = true)
            ACTION_HOST -> beginSession(Role.HOST, intent?.getStringExtra(EXTRA_ROOM_CODE).orEmpty())
            ACTION_JOIN -> beginSession(Role.JOIN, intent?.getStringExtra(EXTRA_ROOM_CODE).orEmpty())
            ACTION_JOIN_WS -> beginSessionWs(
                signalingUrl = intent?.getStringExtra(EXTRA_SIGNALING_URL).orEmpty(),
                roomCode = intent?.getStringExtra(EXTRA_ROOM_CODE).orEmpty(),
            )
            else -> {
                // The service stays in the foreground even for an unknown action; it leaves only
                // through a later endSession, failNoSession or onDestroy.
                Log.w(TAG, "[VerifiedCall] onStartCommand with unknown/null action — ignoring")
            }
        }
        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // its process is killed. The next start has to come from an explicit action such as a push
        // or the UI.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.i(TAG, "[VerifiedCall] onDestroy")
        // Cancels any token coroutine still running so it stops working for a service that is
        // going away.
        serviceScope.cancel()
        // Drop every callback still pending on the main looper.
        mainHandler.removeCallbacksAndMessages(null)
        unregisterConnectivityCallback()
        CallOverlay.remove()
        stopRinging()
        // Each release step is wrapped on its own so one failing component does not keep the
        // others from being released.
        runCatching { webRtcClient?.hangup() }
        runCatching { lanSignaling?.stop() }
        runCatching { wsSignaling?.stop() }
        runCatching { usernameSignaling?.stop() }
        // Clears the ownership flag set in buildWebRtcClient, since the service can be destroyed
        // mid-call without endSession running.
        runCatching { CallStateWatcher.setVerifiedCallOwnsThisCall(applicationContext, false) }
        super.onDestroy()
    }

    /**
     * Starts a LAN room session: validates the code, resets per-call state, builds the media
     * client, then hosts or joins through LanSignaling.
     */
    private fun beginSession(chosenRole: Role, roomCode: String) {
        if (roomCode.isBlank()) {
            Log.w(TAG, "[VerifiedCall] beginSession with blank room code — aborting")
            failNoSession("No room code given.")
            return
        }
        // The role is set before the LAN connects because lanSignalingListener.onConnected reads
        // it to decide whether to create the offer.
        role = chosenRole
        resetSessionState()
        VerifiedCallRepository.update {
            it.copy(
                role = chosenRole,
                pendingCallTarget = roomCode,
                phase = CallPhase.WAITING_FOR_PEER,
                statusMessage = "Connecting to local provider... Keep this Wi-Fi screen open.",
            )
        }
        // The client is built before any signaling starts, so an early offer or ICE message
        // already finds a webRtcClient. If start fails, endSession has already run and no
        // transport is opened.
        if (buildWebRtcClient() == null) return
        runCatching { lanSignaling?.stop() }
        val signaling = LanSignaling(applicationContext, lanSignalingListener)
        lanSignaling = signaling
        when (chosenRole) {
            Role.HOST -> signaling.host(roomCode)
            Role.JOIN -> signaling.join(roomCode)
        }
        // Example: hosting room 1234 shows "room 1234 (host)". Locale.ROOT keeps the lowercased
        // role name independent of the device language.
        showOverlayAndNotify("Garmerix Verified Call — room $roomCode (${chosenRole.name.lowercase(Locale.ROOT)}).")
    }

    /**
     * Starts a join-by-code session over a WebSocket relay. Both the URL and the code must be
     * present; the same client-first order as beginSession then applies.
     */
    private fun beginSessionWs(signalingUrl: String, roomCode: String) {
        if (signalingUrl.isBlank() || roomCode.isBlank()) {
            Log.w(TAG, "[VerifiedCall][WS] beginSessionWs with blank url/room — aborting")
            failNoSession("Enter both a signaling URL and a room code.")
            return
        }
        // Join by code is always the JOIN side.
        role = Role.JOIN
        resetSessionState()
        VerifiedCallRepository.update {
            it.copy(
                role = Role.JOIN,
                pendingCallTarget = roomCode,
                phase = CallPhase.WAITING_FOR_PEER,
                statusMessage = "Looking for the host at $signalingUrl...",
            )
        }
        // As in beginSession, the client exists before WsSignaling connects, so messages arriving
        // right after connecting have somewhere to go.
        if (buildWebRtcClient() == null) return
        val signaling = WsSignaling(wsSignalingListener)
        wsSignaling = signaling
        signaling.connect(signalingUrl, roomCode)
        showOverlayAndNotify("Garmerix Verified Call — room $roomCode (join by code).")
    }

    /** Ends a [beginSession]/[beginSessionWs] attempt that failed validation
     * before any session state was built. */
    private fun failNoSession(statusMessage: String) {
        VerifiedCallRepository.update { it.copy(phase = CallPhase.ENDED, statusMessage = statusMessage) }
        // onStartCommand already made the service foreground for this request, so it has to leave
        // the foreground state before stopSelf.
        stopForegroundCompat()
        stopSelf()
    }

    /**
     * Clears every per-call field at the start of a new call and moves to a
     * new [sessionGeneration], so nothing from a previous call in the same
     * service lifetime leaks into this one.
     */
    private fun resetSessionState() {
        // The guard is lowered so endSession works for the new call, even if the last call's
        // teardown took the stop-service path and left it set.
        sessionEnding = false
        scamWarningRaised = false
        sosWarningShownForCall = false
        transcriptBuilder.setLength(0)
        // Example: a second call in the same service lifetime moves the generation from 1 to 2, so
        // buildWebRtcClient treats a client still tagged 1 as left over and hangs it up.
        sessionGeneration++
        VerifiedCallRepository.reset()
    }

    /**
     * Loads the speech model this device would use for a live call
     * ([AsrSettings.selectionForLiveCall]) ahead of time, so the real session
     * starts faster. Failures are only logged.
     */
    private fun prewarmAsrModel() {
        // Runs while the phone rings. No engine or matcher is created here, so there is nothing to
        // release if the call is never answered.
        runCatching {
            AsrSettings.ensureLoaded(applicationContext)
            val (selection, _) = AsrSettings.selectionForLiveCall(applicationContext)
            VoskTranscriber.prewarm(applicationContext, selection.modelId)
        }.onFailure { t ->
            Log.w(TAG, "[VerifiedCall] prewarmAsrModel() threw — next real session still loads normally", t)
        }
    }

    /**
     * Builds the [WebRtcClient] for the current call at most once per
     * [sessionGeneration]: a second request for the same call returns the
     * existing client, while a leftover client from an older call is hung up
     * before the new one is built. Returns null if the client could not start.
     */
    private fun buildWebRtcClient(): WebRtcClient? {
        // Example: a client built at generation 3 is returned unchanged when asked for again
        // during the same call. A call later started at generation 4 finds the generation-3 client
        // and hangs it up before building its own.
        webRtcClient?.let { existing ->
            if (webRtcClientGeneration == sessionGeneration) {
                Log.w(
                    TAG,
                    "[VerifiedCall] buildWebRtcClient() called again for the SAME call " +
                        "(generation=$sessionGeneration) — suppressing the duplicate " +
                        "construction and reusing the existing client (see this function's KDoc)",
                )
                return existing
            }
            Log.w(
                TAG,
                "[VerifiedCall] buildWebRtcClient() found a leftover client from an OLDER call " +
                    "(generation=$webRtcClientGeneration, current=$sessionGeneration) — " +
                    "tearing it down before building the new one (see this function's KDoc)",
            )
            runCatching { existing.hangup() }
            webRtcClient = null
            // The old matcher belonged to the old client's engine, so it is dropped together with
            // it.
            matcher = null
        }
        // Marks the phone call as owned by Verified Call for CallStateWatcher; endSession and
        // onDestroy set it back to false.
        CallStateWatcher.setVerifiedCallOwnsThisCall(applicationContext, true)
        // A new matcher per client, so risk scores and detected techniques never carry over from
        // an earlier call.
        val liveCallMatcher = LiveScamMatcher(applicationContext)
        matcher = liveCallMatcher
        // Resolve which model this call starts on, and why.
        AsrSettings.ensureLoaded(applicationContext)
        val (selection, decision) = AsrSettings.selectionForLiveCall(applicationContext)
        // The decision only picks the log line; selection is used the same way whatever the
        // decision was.
        when (decision) {
            AsrSettings.LiveCallModelDecision.DOWNGRADED_FOR_RTF -> Log.i(TAG, "[VerifiedCall] live-call ASR model policy: big -> small (rtf headroom); override with \"force-live-call-user-model\" flag file in getExternalFilesDir(null) -- modelId=${selection.modelId}")
            AsrSettings.LiveCallModelDecision.OVERRIDE_FORCED_BIG -> Log.w(TAG, "[VerifiedCall] live-call ASR model policy OVERRIDDEN by \"force-live-call-user-model\" flag file -- using modelId=${selection.modelId} (expect rtf>1.0 / dropped buffers on this hardware)")
            AsrSettings.LiveCallModelDecision.UNCHANGED -> Log.i(TAG, "[VerifiedCall] live-call ASR model: modelId=${selection.modelId} (already within real-time budget, no policy change)")
        }
        // The transcript callback captures liveCallMatcher instead of reading the matcher field,
        // so chunks always reach the matcher this engine was built with. Chunk and state callbacks
        // go through postSessionWork, so chunks queued after endSession begins are dropped.
        val engine = AsrEngines.create(
            applicationContext,
            selection,
            { text, isFinal -> postSessionWork { handleChunk(text, isFinal, liveCallMatcher) } },
            { ready, status ->
                when {
                    // A non-null status takes precedence over ready, so a reported problem is
                    // shown even when the engine also says it is ready.
                    status != null -> {
                        postSessionWork { VerifiedCallRepository.update { it.copy(statusMessage = status) } }
                        updateNotification("Live protection issue: $status")
                    }
                    ready -> updateNotification("Verified Call connected — listening for scam patterns.")
                }
            },
        ) { spec -> postSessionWork { renderModelSwitchPill(spec.modelId, true) } }
        asrEngine = engine
        // Recorded per client, so the switch counterpart is always worked out relative to the
        // model this call started on.
        sessionStartModelId = selection.modelId
        val client = WebRtcClient(applicationContext, engine, webRtcListener)
        webRtcClient = client
        webRtcClientGeneration = sessionGeneration
        // A failed start ends the session right away, which also clears webRtcClient. Callers take
        // a null return to mean the call is already torn down.
        if (!client.start()) {
            Log.w(TAG, "[VerifiedCall] WebRtcClient.start() failed — aborting session")
            endSession(reason = "Could not start the call on this device.")
            return null
        }
        return client
    }

    /**
     * The overlay is optional: without the permission only the notification changes. Its hang-up
     * button sends ACTION_HANGUP through startService, so it takes the same path as the
     * notification's End call action.
     */
    private fun showOverlayAndNotify(notificationMessage: String) {
        if (CallOverlay.canShow(applicationContext)) {
            CallOverlay.show(applicationContext) {
                applicationContext.startService(
                    Intent(applicationContext, VerifiedCallService::class.java).setAction(ACTION_HANGUP),
                )
            }
            // Every call opens at SAFE with score 0, with no technique and no script, until the
            // first transcript chunk arrives.
            CallOverlay.updateRisk(CallOverlay.RiskLevel.SAFE, 0, null, null)
            attachModelSwitchToOverlay()
        }
        updateNotification(notificationMessage)
    }

    /** Adds the speech-model switch pill to the overlay when the current
     * model has a counterpart to switch to. */
    private fun attachModelSwitchToOverlay() {
        // The pill is offered only when there is an engine and counterpartForSwitch finds a model
        // to switch to; tapping it calls requestAsrModelSwitch.
        val engine = asrEngine ?: run {
            Log.i(TAG, "[VerifiedCall] no ASR engine for this session — not offering the speech-model switch")
            return
        }
        val current = engine.spec.modelId
        if (AsrModelRegistry.counterpartForSwitch(current, sessionStartModelId) == null) {
            Log.i(TAG, "[VerifiedCall] no switch counterpart for modelId=$current — not offering the speech-model switch")
            return
        }
        CallOverlay.attachModelSwitch(modelSwitchLabelFor(current)) {
            requestAsrModelSwitch()
        }
    }

    /** Switches the live speech model to the counterpart of the current one. */
    private fun requestAsrModelSwitch() {
        // Re-reads the engine and the counterpart at tap time rather than at attach time, because
        // the active model may have changed since the pill was attached.
        val engine = asrEngine ?: run {
            Log.w(TAG, "[VerifiedCall] speech-model switch tapped but this session has no ASR engine — ignoring")
            return
        }
        val currentModelId = engine.spec.modelId
        val counterpart = AsrModelRegistry.counterpartForSwitch(currentModelId, sessionStartModelId) ?: run {
            Log.w(TAG, "[VerifiedCall] speech-model switch tapped but modelId=$currentModelId has no counterpart — ignoring")
            return
        }
        Log.i(TAG, "[VerifiedCall] speech-model switch tapped: $currentModelId -> ${counterpart.modelId}")
        // When switchModel returns false, nothing changes: the pill is re-enabled and still shows
        // the current model.
        if (!engine.switchModel(counterpart.modelId)) {
            Log.w(TAG, "[VerifiedCall] engine rejected the switch to ${counterpart.modelId} — leaving the pill on $currentModelId")
            renderModelSwitchPill(currentModelId, enabled = true)
            return
        }
        // The pill stays disabled until the engine reports the new model.
        CallOverlay.updateModelSwitch(
            "Switching to ${AsrModelRegistry.shortLanguageLabel(counterpart.modelId)}…",
            false,
        )
    }

    /** Shows the active model and the model a tap switches to. */
    private fun renderModelSwitchPill(activeModelId: String, enabled: Boolean) {
        // Shared by the engine's model-change callback and the rejected-switch path, so both show
        // the same label format.
        CallOverlay.updateModelSwitch(modelSwitchLabelFor(activeModelId), enabled)
    }

    /**
     * Example: with short labels A for the active model and B for its counterpart, the pill reads
     * "A · tap for B". With no counterpart it reads "Speech: A".
     */
    private fun modelSwitchLabelFor(activeModelId: String): String {
        val active = AsrModelRegistry.shortLanguageLabel(activeModelId)
        val next = AsrModelRegistry.counterpartForSwitch(activeModelId, sessionStartModelId)
            ?: return "Speech: $active"
        val nextLabel = AsrModelRegistry.shortLanguageLabel(next.modelId)
        return "$active · tap for $nextLabel"
    }

    private fun registerConnectivityCallback() {
        val connectivity = getSystemService(ConnectivityManager::class.java) ?: return
        // Best-effort nudge for a pending reconnect. The callback is only
        // stored once registration succeeded, so it is only ever unregistered
        // if the system accepted it.
        val callback = object : ConnectivityManager.NetworkCallback() {
            // The system delivers NetworkCallback events on its own thread, so the nudge is posted
            // to the main thread where usernameSignaling is read and replaced.
            override fun onAvailable(network: Network) {
                mainHandler.post {
                    Log.i(TAG, "[VerifiedCall][Username] network available — nudging any pending reconnect")
                    runCatching { usernameSignaling?.retryNowIfReconnecting() }
                        .onFailure { Log.w(TAG, "[VerifiedCall][Username] retryNowIfReconnecting failed", it) }
                }
            }
        }
        runCatching {
            connectivity.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        }.onFailure { Log.w(TAG, "[VerifiedCall][Username] could not register connectivity callback", it) }
    }

    /**
     * The field is cleared before unregistering, so a second call returns early instead of
     * unregistering the same callback twice.
     */
    private fun unregisterConnectivityCallback() {
        val callback = networkCallback ?: return
        networkCallback = null
        val connectivity = getSystemService(ConnectivityManager::class.java) ?: return
        runCatching { connectivity.unregisterNetworkCallback(callback) }
            .onFailure { Log.w(TAG, "[VerifiedCall][Username] could not unregister connectivity callback", it) }
    }

    /**
     * Registers the saved username with the signaling server, using the app
     * token (or the dev override token) for authentication. Only runs while
     * signed in; signed out, any existing connection is dropped.
     */
    internal fun handleActionRegister() {
        // The sign-in check comes first. A signed-out device drops its connection and stops any
        // ring, so it can no longer receive calls.
        if (!SecurePrefs.isAuthenticated(applicationContext)) {
            Log.w(TAG, "[VerifiedCall][Username] ACTION_REGISTER while signed out — refusing to register (login required)")
            VerifiedCallRepository.update {
                it.copy(registrationState = RegistrationState.UNREGISTERED, myUsername = null, phase = CallPhase.IDLE)
            }
            stopRinging()
            usernameSignaling?.stop()
            usernameSignaling = null
            return
        }
        val username = UsernameStore.get(applicationContext)
        // With no chosen username there is nothing to register under, and the state is left as it
        // is.
        if (username == null) {
            Log.w(TAG, "[VerifiedCall][Username] ACTION_REGISTER with no username chosen yet — aborting")
            return
        }
        // A repeated ACTION_REGISTER while connected and REGISTERED under the same username does
        // nothing. This lets handlePushIncomingCall send it unconditionally.
        val snapshot = VerifiedCallRepository.state.value
        // Already registered under this username on a live connection to the active URL (a new
        // name or server override re-registers).
        if (usernameSignaling?.pendingUsername == username &&
            usernameSignaling?.lastUrl == GarmerixCallConfig.activeSignalingUrl(applicationContext) &&
            snapshot.registrationState == RegistrationState.REGISTERED
        ) return
        if (registrationInFlight) {
            Log.i(TAG, "[VerifiedCall][Username] ACTION_REGISTER already in flight — ignoring duplicate")
            return
        }
        // Set on the main thread and cleared on both outcomes by posting back to it, so the flag
        // is never changed from the IO thread.
        registrationInFlight = true
        serviceScope.launch {
            // Token resolution may hit the network, so it runs off the main thread.
            val token = try {
                // Falls back to the dev override token when AuthApi yields no app token.
                AuthApi.ensureAppToken(applicationContext)
                    ?: GarmerixCallConfig.devOverrideToken(applicationContext)
            } catch (t: Exception) {
                Log.w(TAG, "[VerifiedCall][Username] token resolution failed — aborting register", t)
                mainHandler.post { registrationInFlight = false }
                return@launch
            }
            mainHandler.post {
                registrationInFlight = false
                Log.i(TAG, """[VerifiedCall][Username] registering as "$username"""")
                VerifiedCallRepository.update {
                    it.copy(registrationState = RegistrationState.CONNECTING, statusMessage = "Registering $username...")
                }
                // Any older connection is stopped before it is replaced, so only one username
                // connection is open at a time.
                usernameSignaling?.stop()
                val signaling = UsernameSignaling(usernameSignalingListener).also { usernameSignaling = it }
                val signalingUrl = GarmerixCallConfig.activeSignalingUrl(applicationContext)
                // The push token goes along with the registration so the server can wake this
                // device for calls when the connection is down.
                signaling.connectAndRegister(
                    signalingUrl,
                    username,
                    token,
                    FcmTokenStore.get(applicationContext),
                )
                updateNotification("Connecting to Garmerix Verified Call…")
                // Make sure a push token exists so calls can wake this device.
                runCatching { FcmTokenManager.ensureTokenFetched(applicationContext) }
                    .onFailure { Log.w(TAG, "[VerifiedCall][Push] could not ensure FCM token fetched", it) }
            }
        }
    }

    /** Stores an outgoing chat message, then sends it over the username
     * connection if there is one. */
    private fun handleActionSendMessage(toUsername: String, text: String) {
        // Sends a chat message. Blank input is dropped before anything is stored.
        if (toUsername.isBlank() || text.isBlank()) {
            Log.w(TAG, "[VerifiedCall][Chat] SEND_MESSAGE with blank peer or text — ignoring")
            return
        }
        // The message is stored before sending. One that cannot be sent now stays in
        // ChatRepository, where flushPendingChatMessages finds it after the next registration.
        val message = runCatching {
            ChatRepository.composeOutgoing(applicationContext, toUsername, text)
        }.onFailure { Log.w(TAG, "[VerifiedCall][Chat] could not compose outgoing message", it) }
            .getOrNull() ?: return
        val signaling = usernameSignaling
        if (signaling == null) {
            // [flushPendingChatMessages] re-sends it once registration completes.
            Log.i(TAG, "[VerifiedCall][Chat] not registered — message queued for retry on reconnect")
            return
        }
        runCatching { signaling.sendMessage(toUsername, message.id, message.text) }
            .onFailure { Log.w(TAG, "[VerifiedCall][Chat] send failed — left queued for retry", it) }
    }

    /** Re-sends every message in [ChatRepository]'s pending retries once a
     * registration completes. */
    private fun flushPendingChatMessages() {
        // With no connection there is nothing to send on. Otherwise every pending message is sent
        // in order. An exception from one send ends the loop, and the remaining messages wait for
        // the next registration.
        val signaling = usernameSignaling ?: return
        runCatching {
            val pending = ChatRepository.pendingRetries()
            if (pending.isEmpty()) return@runCatching
            Log.i(TAG, "[VerifiedCall][Chat] re-sending ${pending.size} queued message(s) after reconnect")
            for (message in pending) {
                signaling.sendMessage(message.peerUsername, message.id, message.text)
            }
        }.onFailure { Log.w(TAG, "[VerifiedCall][Chat] retry flush failed", it) }
    }

    /**
     * Places an outgoing call. It requires a REGISTERED connection, makes this device HOST and
     * moves to OUTGOING_RINGING. The WebRTC client is built only once the peer accepts, in onCallAccepted.
     */
    private fun handleActionCallUsername(toUsername: String) {
        if (toUsername.isBlank()) return
        val signaling = usernameSignaling
        val state = VerifiedCallRepository.state.value
        if (signaling == null || state.registrationState != RegistrationState.REGISTERED) {
            VerifiedCallRepository.update {
                it.copy(statusMessage = "Save your username first, then place the call.")
            }
            return
        }
        Log.i(TAG, """[VerifiedCall][Username] calling "$toUsername"""")
        role = Role.HOST
        resetSessionState()
        VerifiedCallRepository.update {
            it.copy(
                pendingCallTarget = toUsername,
                peerUsername = toUsername,
                phase = CallPhase.OUTGOING_RINGING,
                statusMessage = "Calling $toUsername...",
            )
        }
        // Load the speech model while the other phone rings.
        prewarmAsrModel()
        signaling.call(toUsername)
        updateNotification("Calling $toUsername…")
    }

    /**
     * A push woke the app for an incoming call. Starts ringing (unless it is
     * already ringing for the same caller) and then registers the username
     * connection so the call can be accepted.
     */
    private fun handlePushIncomingCall(fromUsername: String) {
        // Without a caller name there is nothing to show, so no ringing or registration is
        // started.
        if (fromUsername.isBlank()) {
            Log.w(TAG, "[VerifiedCall][Push] ACTION_PUSH_INCOMING_CALL with no peer username — ignoring")
            return
        }
        Log.i(TAG, """[VerifiedCall][Push] cold-start wake for incoming call from "$fromUsername"""")
        // The signaling connection may already have delivered this same call.
        if (incomingCallFrom != fromUsername) {
            // The field is set before ringing, so if onIncomingCall later delivers the same caller
            // over the signaling connection, it finds it set and does not ring again.
            incomingCallFrom = fromUsername
            resetSessionState()
            VerifiedCallRepository.update {
                it.copy(
                    phase = CallPhase.INCOMING_RINGING,
                    role = Role.JOIN,
                    peerUsername = fromUsername,
                    peerFound = true,
                    statusMessage = "$fromUsername is calling...",
                )
            }
            prewarmAsrModel()
            startRinging()
            showIncomingCallNotification(fromUsername)
        } else {
            Log.i(TAG, """[VerifiedCall][Push] already ringing for "$fromUsername" — not re-ringing""")
        }
        // Registration runs in both branches, because a service started by a push may have no
        // connection yet and the call can only be accepted over one. If already registered,
        // handleActionRegister returns at once.
        handleActionRegister()
    }

    /**
     * Accepts the call currently ringing this device ([ACTION_ACCEPT_CALL]):
     * stops ringing, builds the media pipeline as the answering side, then
     * tells the caller the call was accepted.
     */
    private fun handleAcceptIncomingCall() {
        // Both a ringing caller and a connection are required. A device woken by a push that has
        // not finished registering ignores the accept until it has.
        val from = incomingCallFrom
        val signaling = usernameSignaling
        if (from == null || signaling == null) {
            Log.w(TAG, "[VerifiedCall][Username] ACCEPT_CALL with no ringing call — ignoring")
            return
        }
        Log.i(TAG, """[VerifiedCall][Username] accepting call from "$from"""")
        stopRinging()
        dismissIncomingCallNotification()
        // The answering side is always JOIN, so it waits for the caller's offer rather than
        // sending one.
        role = Role.JOIN
        // Build and start the whole local pipeline before announcing
        // acceptance. The other phone might begin offering immediately.
        if (buildWebRtcClient() == null) return
        signaling.acceptIncoming()
        VerifiedCallRepository.update {
            it.copy(role = Role.JOIN, phase = CallPhase.CONNECTING, statusMessage = "Preparing secure call with $from...")
        }
        showOverlayAndNotify("Garmerix Verified Call — call with $from.")
    }

    /**
     * Declines the call currently ringing this device ([ACTION_DECLINE_CALL]).
     * Only the ringing state is cleaned up; the username connection stays
     * registered.
     */
    private fun handleDeclineIncomingCall() {
        // incomingCallFrom may already be null, in which case the log shows null; the rest still
        // runs and returns the service to idle.
        Log.i(TAG, """[VerifiedCall][Username] declining call from "$incomingCallFrom"""")
        stopRinging()
        dismissIncomingCallNotification()
        incomingCallFrom = null
        // Tell the caller right away instead of letting the call time out.
        runCatching { usernameSignaling?.rejectIncoming() }
        VerifiedCallRepository.reset()
        VerifiedCallRepository.update { it.copy(phase = CallPhase.IDLE, role = null, statusMessage = "Call declined.") }
        // The ready text reads myUsername back from the repository after the update, so the
        // notification shows the registered name.
        updateNotification("Garmerix Verified Call — ready to receive calls (${VerifiedCallRepository.state.value.myUsername}).")
    }

    /**
     * Ends a call that was declined or failed before it was set up. Only
     * ringing state is cleared; the username connection stays registered.
     */
    private fun endCallStateOnly(reason: String) {
        // Unlike endSession, this touches no client or transport: the phase becomes ENDED and role
        // is cleared while registration stays.
        stopRinging()
        dismissIncomingCallNotification()
        incomingCallFrom = null
        VerifiedCallRepository.update {
            it.copy(phase = CallPhase.ENDED, role = null, statusMessage = reason)
        }
        updateNotification("Garmerix Verified Call — ready to receive calls (${VerifiedCallRepository.state.value.myUsername}).")
    }

    /** Shows a persistent SCAM warning in the overlay, the UI state and the
     * notification. The call itself keeps running. */
    private fun raisePersistentScamWarning(techniqueLabel: String) {
        // A null matcher still raises the warning, with score 0 and no technique or script in the
        // overlay.
        val live = matcher
        CallOverlay.updateRisk(
            CallOverlay.RiskLevel.SCAM,
            live?.riskScore ?: 0,
            live?.detectedTechniques?.lastOrNull()?.technique,
            live?.suspectedScript,
        )
        // The warning band is forced to HIGH and labelled, and the status text stays until
        // something else replaces it.
        VerifiedCallRepository.update {
            it.copy(
                statusMessage = "Likely scam detected ($techniqueLabel). You can end this call.",
                liveWarningLabel = techniqueLabel,
                riskBand = ConversationRiskEngine.RiskBand.HIGH,
            )
        }
        updateNotification("Likely scam detected ($techniqueLabel) — you can end this call.")
    }

    /** Tells the live matcher that an SOS warning was shown on this call. */
    private fun notifySosWarningShown() {
        runCatching { matcher?.notifySosWarningShown() }
            .onFailure { Log.w(TAG, "[VerifiedCall] LiveScamMatcher.notifySosWarningShown failed (non-fatal)", it) }
    }

    /**
     * Engine callback for one recognized transcript chunk. It is checked
     * on-device only and fed to the overlay and the UI state.
     */
    private fun handleChunk(text: String, isFinal: Boolean, liveCallMatcher: LiveScamMatcher) {
        // The delta is applied before the blank check, so blank chunks still reach
        // appendTranscriptDelta and the stored transcript is refreshed.
        transcriptBuilder.appendTranscriptDelta(text, isFinal)
        if (text.isBlank()) {
            VerifiedCallRepository.update {
                it.copy(fullTranscript = transcriptBuilder.toString())
            }
            return
        }

        // riskBand, riskScore and the techniques are read after onChunk, so the values shown
        // include this chunk.
        liveCallMatcher.onChunk(text)
        val band = liveCallMatcher.riskBand
        // HIGH shows as SCAM, MEDIUM as SUSPICIOUS and LOW as SAFE; the first HIGH of a call also
        // reports the SOS warning.
        val overlayLevel = when (band) {
            ConversationRiskEngine.RiskBand.HIGH -> {
                // Report the first high-risk crossing of this call once.
                if (!sosWarningShownForCall) {
                    sosWarningShownForCall = true
                    notifySosWarningShown()
                }
                CallOverlay.RiskLevel.SCAM
            }
            ConversationRiskEngine.RiskBand.MEDIUM -> CallOverlay.RiskLevel.SUSPICIOUS
            ConversationRiskEngine.RiskBand.LOW -> CallOverlay.RiskLevel.SAFE
        }
        CallOverlay.updateRisk(
            overlayLevel,
            liveCallMatcher.riskScore,
            liveCallMatcher.detectedTechniques.lastOrNull()?.technique,
            liveCallMatcher.suspectedScript,
        )
        // The overlay gets only the latest chunk, while the repository below gets the full
        // transcript.
        CallOverlay.updateTranscript(text)

        VerifiedCallRepository.update {
            it.copy(
                fullTranscript = transcriptBuilder.toString(),
                riskBand = band,
            )
        }

        // If didEscalate stays true on later chunks, the flag in raiseScamWarningOnce keeps the
        // warning to one raise per call.
        if (liveCallMatcher.didEscalate) {
            // Example: techniques A, B, A give the label "A + B", because duplicates are removed
            // before joining.
            val labels = liveCallMatcher.detectedTechniques.map { it.technique }.distinct()
                .joinToString(" + ") { it.name }
            raiseScamWarningOnce(labels)
        }
    }

    /** Once per call, when the matcher escalates, raises the persistent scam
     * warning. It does not end the call. */
    private fun raiseScamWarningOnce(techniqueLabel: String) {
        // Checked and set on the main thread, since handleChunk runs through postSessionWork.
        if (scamWarningRaised) return
        scamWarningRaised = true
        Log.i(TAG, "[VerifiedCall] SCAM escalated -> raising persistent warning (call is NOT auto-ended)")
        raisePersistentScamWarning(techniqueLabel)
    }

    private fun toggleMute() {
        // The new value comes from the repository, not from the client, and is stored even when no
        // client exists, so the next call starts from a stored mute state until endSession clears
        // it.
        val nowMuted = !VerifiedCallRepository.state.value.muted
        webRtcClient?.setMuted(nowMuted)
        VerifiedCallRepository.update { it.copy(muted = nowMuted) }
        // Rebuilding with the last text refreshes the Mute/Unmute action, whose icon and label
        // come from the muted value just stored.
        updateNotification(currentNotificationText())
    }

    private fun toggleSpeaker() {
        val nowOn = !VerifiedCallRepository.state.value.speakerOn
        // Only a confirmed change is stored. Without a client, or when the client refuses,
        // speakerOn keeps its old value.
        val applied = webRtcClient?.setSpeakerEnabled(nowOn) ?: false
        VerifiedCallRepository.update {
            it.copy(speakerOn = if (applied) nowOn else it.speakerOn)
        }
    }

    /**
     * Tears down the current session. [notifyPeer] sends a hangup over the
     * username connection; pass `false` when the other side already knows.
     * With a username connection the service stays running and returns to
     * the ready state; without one it stops.
     */
    internal fun endSession(reason: String, notifyPeer: Boolean = true) {
        // Re-entry guard: later callbacks from a failing call, such as a transport disconnect or a
        // bye, can ask to end it again while teardown runs.
        if (sessionEnding) return
        sessionEnding = true
        Log.i(TAG, "[VerifiedCall] ending session: $reason")
        // Ownership is released first, before anything that could throw, so CallStateWatcher stops
        // treating the phone call as a Verified Call.
        CallStateWatcher.setVerifiedCallOwnsThisCall(applicationContext, false)
        // Drop every pending per-session callback.
        mainHandler.removeCallbacksAndMessages(sessionWorkToken)
        CallOverlay.remove()
        stopRinging()
        dismissIncomingCallNotification()

        val signaling = usernameSignaling
        // The hangup is sent before the client is closed, so the peer hears about the end even if
        // hanging up the client fails.
        if (signaling != null && notifyPeer) {
            runCatching { signaling.hangupCall() }
        }
        incomingCallFrom = null

        // The client goes first, then the transports and the matcher, so no media callback arrives
        // with its transport already gone.
        runCatching { webRtcClient?.hangup() }
        webRtcClient = null
        asrEngine = null
        runCatching { lanSignaling?.stop() }
        lanSignaling = null
        runCatching { wsSignaling?.stop() }
        wsSignaling = null
        matcher = null

        VerifiedCallRepository.update {
            it.copy(
                muted = false,
                speakerOn = false,
                phase = CallPhase.ENDED,
                role = null,
                peerConnected = false,
                statusMessage = reason,
            )
        }

        // With a username connection the service stays in the foreground for future calls and the
        // guard is lowered. On the stop path the guard stays set until resetSessionState clears
        // it.
        if (signaling != null) {
            updateNotification("Garmerix Verified Call — ready to receive calls (${VerifiedCallRepository.state.value.myUsername}).")
            sessionEnding = false
        } else {
            stopForegroundCompat()
            stopSelf()
        }
    }

    private fun onTransportMessage(json: JSONObject) {
        // Transport callbacks arrive off the main thread; handle them on it.
        postSessionWork {
            handleSignalingMessage(json)
        }
    }

    /**
     * Only calls that are CONNECTING or CONNECTED end here. A drop while still waiting in
     * WAITING_FOR_PEER leaves the phase as it is.
     */
    private fun onTransportDisconnected(reason: String) {
        postSessionWork {
            if (VerifiedCallRepository.state.value.phase == CallPhase.CONNECTED || VerifiedCallRepository.state.value.phase == CallPhase.CONNECTING) {
                endSession(reason)
            }
        }
    }

    private fun onTransportError(message: String) {
        // Unlike the username listener's error handler, this only reports the message and leaves
        // any call running.
        postSessionWork {
            Log.w(TAG, "[VerifiedCall] signaling transport error: $message")
            VerifiedCallRepository.update { it.copy(statusMessage = message) }
            updateNotification("Garmerix Verified Call — $message")
        }
    }

    private fun handleSignalingMessage(json: JSONObject) {
        // Messages for a session that was already torn down are dropped.
        val client = webRtcClient ?: return
        // optString returns an empty string for a missing field, so a message without a type lands
        // in the unknown branch and is logged.
        when (json.optString("type")) {
            "offer" -> {
                // Answering side: the remote offer is applied first, then the answer is created.
                // The answer comes back through onLocalSdp and sendSignal.
                client.setRemoteDescription(
                    SessionDescription(SessionDescription.Type.OFFER, json.optString("sdp")),
                )
                client.createAnswer()
            }
            "answer" -> client.setRemoteDescription(
                SessionDescription(SessionDescription.Type.ANSWER, json.optString("sdp")),
            )
            "ice" -> client.addIceCandidate(
                IceCandidate(
                    json.optString("sdpMid"),
                    json.optInt("sdpMLineIndex"),
                    json.optString("candidate"),
                ),
            )
            "bye" -> endSession(reason = "The other phone ended the call.")
            else -> Log.w(TAG, """[VerifiedCall] unknown signaling message type="${json.optString("type")}"""")
        }
    }

    /**
     * Each non-null transport receives the message. The username transport stays non-null between
     * calls, so it also gets messages sent during room sessions.
     */
    @Throws(JSONException::class)
    internal fun sendSignal(json: JSONObject) {
        lanSignaling?.send(json)
        wsSignaling?.send(json)
        usernameSignaling?.send(json)
    }

    /**
     * On API 29+ the service declares the microphone foreground-service type, which call audio
     * capture needs while the app is in the background.
     */
    private fun startForegroundCompat(notification: Notification) {
        ensureChannel()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Exceptions are swallowed so teardown continues; STOP_FOREGROUND_REMOVE also removes the
     * status notification.
     */
    private fun stopForegroundCompat() {
        runCatching {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    /**
     * The mute action's icon and label mirror the stored state, so the button always offers the
     * opposite of the current mute.
     */
    private fun notificationActions(muted: Boolean): List<NotificationCompat.Action> {
        val mute = NotificationCompat.Action.Builder(
            if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic,
            if (muted) "Unmute" else "Mute",
            servicePendingIntent(ACTION_TOGGLE_MUTE, REQUEST_CODE_MUTE),
        ).build()
        val hangup = NotificationCompat.Action.Builder(
            R.drawable.ic_call_end,
            "End call",
            servicePendingIntent(ACTION_HANGUP, REQUEST_CODE_HANGUP),
        ).build()
        return listOf(mute, hangup)
    }

    /**
     * A request code per action keeps the mute, hang-up and decline PendingIntents apart; the same
     * action and code always reuse one PendingIntent.
     */
    private fun servicePendingIntent(action: String, requestCode: Int): PendingIntent {
        val intent = Intent(this, VerifiedCallService::class.java).setAction(action)
        return PendingIntent.getService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * LOW priority on a LOW-importance channel keeps the ongoing status quiet. The mute state is
     * read when the notification is built, so its actions match the repository.
     */
    private fun buildStatusNotification(text: String): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Garmerix Verified Call")
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_CALL)
        notificationActions(VerifiedCallRepository.state.value.muted).forEach(builder::addAction)
        return builder.build()
    }

    internal fun updateNotification(text: String) {
        // Kept so toggleMute can rebuild the same notification with updated actions.
        lastNotificationText = text
        ensureChannel()
        // Posting under NOTIFICATION_ID replaces the foreground notification in place; when no
        // manager is available the update is skipped.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        runCatching { manager.notify(NOTIFICATION_ID, buildStatusNotification(text)) }
    }

    /**
     * Runs [action] on the main thread as soon as possible, tagged with
     * [sessionWorkToken] so [endSession] can remove it before it runs.
     * `postAtTime` is used because it attaches the token to the message.
     */
    private fun postSessionWork(action: () -> Unit) {
        // A time of now places the work behind what is already queued, in posting order. The token
        // is what endSession's removeCallbacksAndMessages matches on.
        mainHandler.postAtTime({ action() }, sessionWorkToken, SystemClock.uptimeMillis())
    }

    private fun currentNotificationText(): String = lastNotificationText
    /**
     * Volatile because updateNotification is also called from engine status callbacks that are not
     * wrapped in postSessionWork.
     */
    @Volatile private var lastNotificationText: String = "Starting Garmerix Verified Call…"

    /**
     * The status channel is created before every foreground start and update, since either may be
     * the first use.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Verified Call status",
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "Ongoing status while a Garmerix Verified Call is active." },
        )
    }

    /**
     * Started-only service: every interaction goes through intents to onStartCommand, and binding
     * is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
