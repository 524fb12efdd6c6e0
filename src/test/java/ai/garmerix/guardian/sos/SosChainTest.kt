package ai.garmerix.guardian.sos

import ai.garmerix.guardian.signInThroughStandIn
import ai.garmerix.guardian.auth.AuthApi
import ai.garmerix.guardian.behavioural.BehaviouralCallContext
import ai.garmerix.guardian.behavioural.Signal
import ai.garmerix.guardian.callanalysis.LiveScamMatcher
import ai.garmerix.guardian.callanalysis.TelephonyCallState
import ai.garmerix.guardian.callscreen.CallScreeningRepository
import ai.garmerix.guardian.notify.GarmerixNotifier
import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.Request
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
import standin.StandInBackend

/** The SOS jobs as they run: a nominee armed through the stand-in, and the chain from a live call. */
@RunWith(RobolectricTestRunner::class)
class SosChainTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend().start()

    @Before
    fun signIn() {
        signInThroughStandIn(app, backend, "meera.iyer@example.com")
        NomineeStore.saveNominees(app, emptyList())
        BehaviouralCallContext.onCallEnded()
    }

    @After
    fun tearDown() {
        AuthApi.setBaseUrl(app, null)
        backend.shutdown()
    }

    /** Real IO runs behind the screen: let time pass until [text] shows. */
    private fun awaitText(text: String) {
        repeat(200) {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            if (compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(25)
        }
        compose.onNodeWithText(text).assertExists()
    }

    /** Taps a button of the list once it shows, scrolled into view first as a person would. */
    private fun tapInList(text: String) {
        awaitText(text)
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /** Sends and store writes run on the IO dispatcher: wait for [done] a bounded while. */
    private fun await(done: () -> Boolean) {
        repeat(200) { if (done()) return; Thread.sleep(25) }
    }

    private fun awaitMail(address: String, count: Int): List<String> {
        await { backend.mailbox(address).size >= count }
        return backend.mailbox(address)
    }

    @Test
    fun nomineeAddedConsentedInvitedAndAcceptedBecomesArmed() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { SosScreen() }
        compose.mainClock.autoAdvance = false
        tapInList("Add nominee")
        awaitText("Add trusted contact")
        compose.onNodeWithText("Name").performTextInput("Asha Rao")
        compose.onNodeWithText("Phone").performTextInput("+91 98765 43210")
        compose.onNodeWithText("Email").performTextInput("asha@example.org")
        compose.onNodeWithText("Add & request consent").performClick()
        awaitText("Give consent")
        compose.onNodeWithText("NOT ARMED").assertExists()

        tapInList("Give consent")
        awaitText("I have their consent")
        compose.onNodeWithText("I have their consent").performClick()
        tapInList("Send invite")
        awaitText("Invite email sent to Asha Rao.")

        // The nominee follows the link in the invite mail.
        val link = Regex("http\\S+").find(awaitMail("asha@example.org", 1).single())!!.value
        assertTrue(AuthApi.client.newCall(Request.Builder().url(link).build()).execute().use { it.isSuccessful })

        tapInList("Check")
        awaitText("ARMED")
        assertEquals(NomineeArmState.ARMED, NomineeArming.computeArmState(NomineeStore.getNominees(app).single(), System.currentTimeMillis()))
    }

    /** A live inbound SIM call from [caller], as the call watchers report it, with contacts and call log readable. */
    private fun inboundCallFrom(caller: String) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG)
        val now = System.currentTimeMillis()
        BehaviouralCallContext.onIncomingCallRinging(caller)
        BehaviouralCallContext.onTelephonyStateChanged(TelephonyCallState.RINGING, TelephonyCallState.OFFHOOK, now)
        BehaviouralCallContext.onCallBecameActive(app, false, now)
        await { BehaviouralCallContext.snapshot.value.inContacts is Signal.Known }
    }

    private fun armedNominee(email: String) = NomineeStore.upsertNominee(
        app,
        Nominee(NomineeStore.newNomineeId(), "Ravi", "+919812345678", email,
            userConsentGivenAtMillis = System.currentTimeMillis(), nomineeAcceptedAtMillis = System.currentTimeMillis()),
    )

    private val scamTalk = "this is a digital arrest case, you must share otp now and keep this confidential"

    /** The matcher's own orchestrator and call id, so the window can be ticked on the SOS clock. */
    private fun tickSos(matcher: LiveScamMatcher, nowMillis: Long) {
        val orchestrator = LiveScamMatcher::class.java.getDeclaredField("sosOrchestrator\$delegate")
            .apply { isAccessible = true }.get(matcher) as Lazy<*>
        val callId = LiveScamMatcher::class.java.getDeclaredField("sosCallId").apply { isAccessible = true }.getLong(matcher)
        (orchestrator.value as SosOrchestrator).tick(callId, nowMillis)
    }

    @Test
    fun liveCallEvidenceSendsAlertAfterTheWindowAndFalseAlarmRetractsIt() {
        armedNominee("ravi@example.org")
        inboundCallFrom("+91 91234 56789")
        val matcher = LiveScamMatcher(app)

        // Until the in-app warning was shown, the trigger only goes to the evidence log.
        matcher.onChunk(scamTalk)
        assertEquals(SosEvidenceOutcome.BLOCKED_AWAITING_USER_WARNING, SosEvidenceStore.getEntries(app).last().outcome)
        matcher.notifySosWarningShown()
        matcher.onChunk("stay on line")
        val window = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(GarmerixNotifier.ID_SOS_CANCEL_WINDOW)
        assertEquals(listOf("Cancel", "Not now"), window.actions.map { it.title.toString() })

        // While the app is open the countdown holds, so nothing goes out past the window. (The
        // manifest's startup provider, which attaches ProcessLifecycleOwner, runs here by hand.)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ai.garmerix.guardian.androidx-startup")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        matcher.onChunk("hello")
        tickSos(matcher, System.currentTimeMillis() + 61_000)
        Thread.sleep(300)
        assertTrue(backend.mailbox("ravi@example.org").isEmpty())

        // Back in the background, the window runs out and the alert is mailed through the stand-in.
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        matcher.onChunk("okay")
        tickSos(matcher, System.currentTimeMillis() + 61_000)
        assertEquals(1, awaitMail("ravi@example.org", 1).size)
        await { SosEvidenceStore.getEntries(app).last().outcome == SosEvidenceOutcome.SENT }
        assertEquals(SosEvidenceOutcome.SENT, SosEvidenceStore.getEntries(app).last().outcome)

        SosOrchestrator(app).retractFalseAlarm(System.currentTimeMillis())
        assertEquals(2, awaitMail("ravi@example.org", 2).size)
        await { SosEvidenceStore.getEntries(app).last().outcome == SosEvidenceOutcome.RETRACTED }
        assertEquals(SosEvidenceOutcome.RETRACTED, SosEvidenceStore.getEntries(app).last().outcome)
    }

    @Test
    fun cancelTappedOnTheWindowNotificationSendsNoAlert() {
        armedNominee("devi@example.org")
        inboundCallFrom("+91 93456 78901")
        val matcher = LiveScamMatcher(app)
        matcher.notifySosWarningShown()
        matcher.onChunk(scamTalk)
        val window = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(GarmerixNotifier.ID_SOS_CANCEL_WINDOW)
        window.actions.single { it.title.toString() == "Cancel" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()

        tickSos(matcher, System.currentTimeMillis() + 61_000)
        await { SosEvidenceStore.getEntries(app).last().outcome == SosEvidenceOutcome.CANCELLED_BY_USER }
        assertEquals(SosEvidenceOutcome.CANCELLED_BY_USER, SosEvidenceStore.getEntries(app).last().outcome)
        Thread.sleep(300)
        assertTrue(backend.mailbox("devi@example.org").isEmpty())
    }

    @Test
    fun callerOnTheAllowListVetoesTheAlertAndTheEvidenceLogNamesTheVeto() {
        armedNominee("kiran@example.org")
        CallScreeningRepository.addToAllowList(app, "+91 90000 22222")
        inboundCallFrom("09000022222")
        val matcher = LiveScamMatcher(app)
        matcher.notifySosWarningShown()
        matcher.onChunk(scamTalk)

        val last = SosEvidenceStore.getEntries(app).last()
        assertEquals(SosEvidenceOutcome.BLOCKED_BY_VETO, last.outcome)
        assertEquals(setOf(SosVeto.V4_USER_MARKED_SAFE), last.blockedByVetoes)
        assertEquals(null, shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(GarmerixNotifier.ID_SOS_CANCEL_WINDOW))
        Thread.sleep(300)
        assertTrue(backend.mailbox("kiran@example.org").isEmpty())

        // The Trusted Contacts tab's evidence log shows it too.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { SosScreen() }
        compose.mainClock.autoAdvance = false
        awaitText("Trusted Contacts")
        // Header, the contact, the add button, the false-alarm card, then the evidence log.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(4)
        awaitText("Blocked by: V4_USER_MARKED_SAFE")
    }

    @Test
    fun alertDeliveredFromTheRetryQueueIsRetractedToo() {
        armedNominee("asha@example.org")
        val now = System.currentTimeMillis()
        val request = SosAlertRequest("asha@example.org", "Asha", "Meera", "meera.iyer@example.com",
            "SOS", "Meera may be on a scam call.", "DIGITAL_ARREST", now)
        SosPendingSendStore.enqueue(app, SosRetryScheduler.enqueue(request, now))
        val orchestrator = SosOrchestrator(app)
        runBlocking { orchestrator.flushPendingSends(now) }
        assertEquals(1, awaitMail("asha@example.org", 1).size)

        orchestrator.retractFalseAlarm(now)
        assertEquals(2, awaitMail("asha@example.org", 2).size)
    }

    @Test
    fun retractionTheServerRefusesIsNotRecordedAsRetracted() {
        // An alert id the server no longer holds: its retraction is answered 404.
        SosFireStateStore.recordAlertId(app, "n-1", "a-unknown")
        val before = SosEvidenceStore.getEntries(app).size
        SosOrchestrator(app).retractFalseAlarm(System.currentTimeMillis())
        Thread.sleep(1000)
        assertTrue(SosEvidenceStore.getEntries(app).drop(before).none { it.outcome == SosEvidenceOutcome.RETRACTED })
    }
}
