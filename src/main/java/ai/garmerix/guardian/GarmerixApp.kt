package ai.garmerix.guardian

import ai.garmerix.guardian.applock.AppLockState
import ai.garmerix.guardian.auth.AuthApi
import ai.garmerix.guardian.callanalysis.CallStateWatcher
import ai.garmerix.guardian.cameralock.CameraLockController
import ai.garmerix.guardian.cameralock.VoipCallDetector
import ai.garmerix.guardian.chatguard.ChatMessageSubscriber
import ai.garmerix.guardian.egress.EgressMonitorVpnService
import ai.garmerix.guardian.notify.GarmerixNotifier
import ai.garmerix.guardian.otpcontext.WhatsAppOtpListener
import ai.garmerix.guardian.sos.SosOrchestrator
import ai.garmerix.guardian.storage.SecurePrefs
import ai.garmerix.guardian.telemetry.CrashReporter
import ai.garmerix.guardian.verifiedcall.UsernameStore
import ai.garmerix.guardian.verifiedcall.VerifiedCallService
import android.app.Application
import android.content.Intent
import android.net.VpnService
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

class GarmerixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Installed before every other step, so anything later in onCreate runs with the reporter
        // already in place. Pending reports are flushed after that.
        CrashReporter.install(this)
        CrashReporter.flushPending(this)
        GarmerixNotifier.ensureChannels(this)

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // ProcessLifecycleOwner reports onStop once the whole process goes to the background,
            // not each time a single activity stops.
            override fun onStop(owner: LifecycleOwner) = AppLockState.onProcessBackgrounded()
        })

        // Each startup step is isolated so one failure doesn't stop the others.
        // Reads the sign-in server setting, which the context-less sign-in calls then use.
        runCatching { AuthApi.baseUrl(this) }
        runCatching { ChatMessageSubscriber.start(this) }
        runCatching { WhatsAppOtpListener.register(this) }
        // SOS alerts that failed to send are retried when a network comes back.
        runCatching { SosOrchestrator(this).startConnectivityFlush() }
        runCatching { VoipCallDetector.start(this) }

        runCatching { CameraLockController.reconcileOnLaunch(this) }
        runCatching { CameraLockController.releaseCameraForTrust(this, source = "app-reconcile") }
        runCatching { CameraLockController.ensureCameraPermissionGranted(this) }

        runCatching { CallStateWatcher.start(this) }

        // Network Monitor: re-armed when the user left it on and the VPN consent still stands.
        runCatching {
            if (SecurePrefs.isMonitorEnabled(this) && VpnService.prepare(this) == null) {
                startService(Intent(this, EgressMonitorVpnService::class.java))
            }
        }

        // Verified Call: start the registration service only once a caller ID has been set.
        runCatching {
            // A null username means no caller ID is stored, so the registration service is not
            // started.
            if (UsernameStore.get(this) != null) {
                val intent = Intent(this, VerifiedCallService::class.java).setAction("ai.garmerix.guardian.verifiedcall.action.REGISTER")
                // From API 26 a background app must use startForegroundService, and the service
                // must then call startForeground soon after or the system stops it.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
            }
        }

        // Pre-warm the currently-selected Vosk model for live calls.
        runCatching {
            // The settings are loaded first so the live-call selection below reads the stored
            // choice. Only the first element of the returned pair is used.
            ai.garmerix.guardian.callanalysis.asr.AsrSettings.ensureLoaded(this)
            val selection = ai.garmerix.guardian.callanalysis.asr.AsrSettings.selectionForLiveCall(this).first
            ai.garmerix.guardian.callanalysis.VoskTranscriber.prewarm(this, selection.modelId)
        }
    }
}
