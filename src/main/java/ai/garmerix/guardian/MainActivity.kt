package ai.garmerix.guardian

import ai.garmerix.guardian.applock.AppLockState
import ai.garmerix.guardian.notify.GarmerixNotifier
import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or blank target leaves any earlier, unconsumed request in place.
        NavRequest.request(intent?.getStringExtra(EXTRA_TARGET_SCREEN), intent?.getStringExtra(GarmerixNotifier.EXTRA_FOCUS_KEY))
        consumePendingChatPeer(intent)
        consumeAcceptIncomingCall(intent)
        // Show the call screen over the lock screen while a call is ringing, and (request to) clear the
        // keyguard once the call is accepted — so an accepted call opens straight onto the call screen
        // instead of behind the device-lock screen.
        observeIncomingCallLockScreenState()

        setContent { AppShell() }
    }

    /** If the app is already open, a fresh intent lands here. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so the consume helpers below strip extras from the one
        // getIntent() returns.
        setIntent(intent)
        NavRequest.request(intent.getStringExtra(EXTRA_TARGET_SCREEN), intent.getStringExtra(GarmerixNotifier.EXTRA_FOCUS_KEY))
        consumePendingChatPeer(intent)
        consumeAcceptIncomingCall(intent)
    }

    private fun consumePendingChatPeer(intent: Intent?) {
        val peer = intent?.getStringExtra("ai.garmerix.guardian.verifiedcall.extra.MESSAGE_PEER_USERNAME") ?: return
        // Strip the extra and store the intent so a later read of getIntent() does not open the
        // same chat again.
        intent.removeExtra("ai.garmerix.guardian.verifiedcall.extra.MESSAGE_PEER_USERNAME")
        setIntent(intent)
        PendingChatPeerRequest.request(peer)
    }

    private fun consumeAcceptIncomingCall(intent: Intent?) {
        if (intent == null) return
        val accept = intent.getBooleanExtra("ai.garmerix.guardian.verifiedcall.extra.ACCEPT_INCOMING_CALL", false)
        if (!accept) return
        // Removed before forwarding so the same intent never sends ACCEPT_CALL a second time.
        intent.removeExtra("ai.garmerix.guardian.verifiedcall.extra.ACCEPT_INCOMING_CALL")
        setIntent(intent)
        // Hand the accept off to the call service.
        Log.i("MainActivity", "[VerifiedCall] accept-from-notification — forwarding ACCEPT_CALL and showing the call screen")
        // startService can throw, for example when the app may not start services from the
        // background; the failure is only logged.
        runCatching {
            startService(
                Intent(this, ai.garmerix.guardian.verifiedcall.VerifiedCallService::class.java)
                    .setAction("ai.garmerix.guardian.verifiedcall.action.ACCEPT_CALL"),
            )
        }.onFailure { Log.w("MainActivity", "[VerifiedCall] could not forward ACCEPT_CALL", it) }
    }

    /** Watch the call phase and show/hide this Activity over the keyguard; dismiss the keyguard once a
     *  ringing call is accepted (CONNECTING). */
    private fun observeIncomingCallLockScreenState() {
        lifecycleScope.launch {
            // Starts null, so the first phase collected can never count as a ringing-to-connecting
            // transition.
            var previous: ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.CallPhase? = null
            ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.state
                .map { it.phase }
                .distinctUntilChanged()
                .collect { phase ->
                    val ringing = phase == ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.CallPhase.INCOMING_RINGING
                    // Runs on every phase change, so leaving INCOMING_RINGING in any direction
                    // clears the lock-screen flags again.
                    applyIncomingCallLockScreenFlags(visible = ringing)

                    // Only an accepted ring unlocks; a call that first appears already in
                    // CONNECTING does not.
                    if (
                        previous == ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.CallPhase.INCOMING_RINGING &&
                            phase == ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.CallPhase.CONNECTING
                    ) {
                        dismissKeyguardForAcceptedCall()
                    }
                    previous = phase
                }
        }
    }

    // Show this Activity over the lock screen and turn the screen on while visible.
    private fun applyIncomingCallLockScreenFlags(visible: Boolean) {
        // API 27 and later use the Activity methods; older versions fall back to window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(visible)
            setTurnScreenOn(visible)
        } else {
            @Suppress("DEPRECATION")
            if (visible) {
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                )
            } else {
                window.clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                )
            }
        }
    }

    private fun dismissKeyguardForAcceptedCall() {
        // requestDismissKeyguard needs API 26, so older devices stay on the lock screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager ?: return
        if (!keyguardManager.isKeyguardLocked) return

        runCatching {
            keyguardManager.requestDismissKeyguard(this, null)
        }.onFailure {
            Log.w("MainActivity", "[VerifiedCall] keyguard dismiss request failed", it)
        }
    }

    // Tell the app lock that leaving for an external activity is expected.
    override fun startActivity(intent: Intent?, options: Bundle?) {
        // Marked before leaving, so the app lock already knows when this Activity stops.
        AppLockState.expectExternalReturn()
        super.startActivity(intent, options)
    }

    /**
     * This legacy overload gets the same marking as startActivity.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        AppLockState.expectExternalReturn()
        @Suppress("DEPRECATION") // we override the legacy 3-arg form intentionally
        super.startActivityForResult(intent, requestCode, options)
    }

    private companion object {
        private const val EXTRA_TARGET_SCREEN = "garmerix_target_screen"
    }
}
