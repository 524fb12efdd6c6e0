package ai.garmerix.guardian.messages

import ai.garmerix.guardian.signInThroughStandIn
import ai.garmerix.guardian.MainActivity
import ai.garmerix.guardian.applock.AppLockState
import ai.garmerix.guardian.auth.AuthApi
import ai.garmerix.guardian.chatguard.ChatGuardRepository
import ai.garmerix.guardian.chatguard.ChatNotificationListener
import ai.garmerix.guardian.notify.GarmerixNotifier
import ai.garmerix.guardian.otpcontext.OtpCategory
import ai.garmerix.guardian.otpcontext.OtpInboxTracker
import ai.garmerix.guardian.smsguard.SmsGuardRepository
import ai.garmerix.guardian.smsguard.SmsReceiver
import ai.garmerix.guardian.storage.SecurePrefs
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.telephony.PhoneNumberUtils
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import com.android.internal.telephony.GsmAlphabet
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import standin.StandInBackend

/** Messages reach the tab as the phone delivers them: the SMS broadcast and the notification listener. */
@RunWith(RobolectricTestRunner::class)
class MessagesDeliveryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend().start()
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @Before
    fun signIn() {
        signInThroughStandIn(app, backend, "user@example.com")
        SecurePrefs.setOnboardingComplete(app, true)
        AppLockState.markUnlocked()
        SmsGuardRepository.clearAll(app)
        ChatGuardRepository.clearAll(app)
    }

    @After
    fun tearDown() {
        AuthApi.setBaseUrl(app, null)
        backend.shutdown()
    }

    /** A single-part GSM 7-bit SMS-DELIVER PDU (no SMSC), as the radio hands it up. */
    private fun deliverPdu(from: String, text: String, at: Instant): ByteArray {
        val packedFrom = GsmAlphabet.stringToGsm7BitPacked(from)
        val address = if (from.all(Char::isDigit)) {
            byteArrayOf(from.length.toByte()) + PhoneNumberUtils.numberToCalledPartyBCD(from, PhoneNumberUtils.BCD_EXTENDED_TYPE_EF_ADN)
        } else {
            byteArrayOf(((packedFrom.size - 1) * 2).toByte(), 0xD0.toByte()) + packedFrom.copyOfRange(1, packedFrom.size)
        }
        val t = at.atOffset(ZoneOffset.UTC)
        val scts = listOf(t.year % 100, t.monthValue, t.dayOfMonth, t.hour, t.minute, t.second, 0)
            .map { ((it % 10 shl 4) or (it / 10)).toByte() }
        return byteArrayOf(0, 0x04) + address + byteArrayOf(0, 0) + scts + GsmAlphabet.stringToGsm7BitPacked(text)
    }

    /** Sends SMS_RECEIVED to the manifest's receiver and waits until its background work finishes. */
    private fun receiveSms(from: String, text: String) {
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(deliverPdu(from, text, Instant.ofEpochMilli(System.currentTimeMillis()))))
                .putExtra("format", "3gpp"),
        )
        shadowOf(Looper.getMainLooper()).idle()
        val receiver = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is SmsReceiver }.broadcastReceiver
        Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.get(10, TimeUnit.SECONDS)
    }

    /** Lets the held-back alert post, and returns the one with [id] if any. */
    private fun postedAlert(id: Int): Notification? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return shadowOf(notifications).getNotification(id)
    }

    /** Checks the alert [id] was posted under [title] and taps it, as the user would. */
    private fun tapAlert(id: Int, title: String) {
        val alert = postedAlert(id)!!
        assertTrue(alert.extras.getString(Notification.EXTRA_TITLE)!!.startsWith(title))
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(alert.contentIntent).savedIntent).setup()
    }

    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun scamSmsIsFlaggedNotifiedAndOpensHighlightedWhileAnOrdinaryOneIsNot() {
        receiveSms("VM-HDFCBK", "123456 is your OTP for a txn of Rs 499 at Amazon on card ending 1234. Never share your OTP with anyone.")
        assertTrue(SmsGuardRepository.flagged.value.isEmpty())
        assertEquals(null, postedAlert(GarmerixNotifier.ID_SMS))
        assertEquals(OtpCategory.BANK_TXN, OtpInboxTracker.recent(app).single().category)

        receiveSms("9876543210", "Dear SBI customer, your account will be blocked today. Update your KYC now at sbi-kyc.xyz/update")
        // The tap opens the Messages tab on this SMS, highlighted and so opened up.
        tapAlert(GarmerixNotifier.ID_SMS, "⚠ Possible scam SMS")
        compose.onNodeWithText("1 flagged").assertExists()
        scrollTo("SMS · 9876543210")
        scrollTo("Links: sbi-kyc.xyz")
    }

    @Test
    fun messengerNotificationIsFlaggedAsChat() {
        val listener = Robolectric.buildService(ChatNotificationListener::class.java).create().get()
        listener.onListenerConnected()
        val posted = Notification.Builder(app, "chats")
            .setContentTitle("Priya")
            .setContentText("Join our VIP group, guaranteed returns of 30% every day")
            .build()
        val from = { pkg: String -> StatusBarNotification(pkg, pkg, 7, null, Process.myUid(), 0, posted, Process.myUserHandle(), null, System.currentTimeMillis()) }
        // Only the watched messengers are read: the SMS app's copy is neither analysed nor flagged.
        listener.onNotificationPosted(from("com.google.android.apps.messaging"))
        listener.onNotificationPosted(from("com.whatsapp"))

        tapAlert(GarmerixNotifier.ID_CHAT, "⚠ Possible scam on WhatsApp")
        compose.onNodeWithText("Chat apps: On · 1 analysed").assertExists()
        scrollTo("WhatsApp · Priya")
        scrollTo("Delete this copy")
    }
}
