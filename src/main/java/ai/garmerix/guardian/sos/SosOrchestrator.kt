/*
 * Turns call evidence into SOS alerts to nominees and keeps a record of each decision along the
 * way. onEvidenceUpdated runs the trigger engine, a first veto check and the warning gate before
 * it opens a cancel window for the call id, stores it in activeWindows and posts a notification
 * with cancel and snooze broadcast actions. Repeated tick calls read the window's outcome, and on
 * ELAPSED fire runs on the IO scope. fire checks the vetoes again, applies the rate limiter, sends
 * to each armed nominee and queues failed sends. flushPendingSends retries queued sends when the
 * network returns, and pendingSendMutex guards the queue on both paths.
 */
package ai.garmerix.guardian.sos

import ai.garmerix.guardian.notify.GarmerixNotifier
import ai.garmerix.guardian.storage.SecurePrefs
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinates SOS alerts: trigger evaluation, the in-app warning gate, the cancel window,
 * sending alerts to armed nominees, retractions and retrying pending sends.
 */
class SosOrchestrator(
    context: Context,
    private val sender: SosNotificationSender = SosApiClient(context),
) {
    /**
     * The application context is held instead of the passed Context, so registered receivers and
     * posted notifications are not tied to a shorter-lived component.
     */
    private val appContext = context.applicationContext
    /**
     * Filled by onWarningShown and onWarningDismissedAsFalseAlarm and read by onEvidenceUpdated,
     * so those calls must come first for a trigger to reach the cancel window.
     */
    private val warningGate = SosWarningGate()
    /**
     * Because of the SupervisorJob, a failing fire or flush coroutine does not cancel the other
     * coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Keeps the original trigger result so every later evidence entry for the attempt shows the
     * same matched conditions. It also keeps the veto provider so fire can read live state again.
     */
    private data class ActiveAttempt(
        val trigger: SosTriggerResult,
        val window: SosCancelWindow,
        val vetoInputProvider: () -> SosVetoInput,
    )

    /**
     * Keyed by call id. An entry stays from window open until tick sees an elapsed, cancelled or
     * snoozed outcome.
     */
    private val activeWindows = mutableMapOf<Long, ActiveAttempt>()
    /**
     * Non-null once set, which makes startConnectivityFlush return early on later calls.
     */
    private var connectivityCallback: ConnectivityManager.NetworkCallback? = null

    // Registered lazily, the first time a cancel window is opened.
    private var cancelActionReceiver: SosCancelActionReceiver? = null

    private fun ensureCancelActionReceiverRegistered() {
        if (cancelActionReceiver != null) return
        val receiver = SosCancelActionReceiver(this)
        runCatching {
            // From API 33 the receiver is registered as not exported, so only broadcasts from
            // inside the app reach it. Older versions use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(
                    receiver,
                    SosCancelActionReceiver.intentFilter(),
                    Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                appContext.registerReceiver(receiver, SosCancelActionReceiver.intentFilter())
            }
        }.onFailure { e ->
            // Not fatal: the failure is logged and the receiver is still kept.
            Log.w(TAG, "[SosOrchestrator] could not register SosCancelActionReceiver", e)
        }
        // It is set even when registration failed, so later windows return early and registration
        // is never attempted again.
        cancelActionReceiver = receiver
    }

    /**
     * Builds an immutable broadcast PendingIntent that is limited to this package and carries the
     * call id as an extra.
     */
    private fun actionPendingIntent(action: String, callId: Long): PendingIntent {
        val intent = Intent(action).apply {
            setPackage(appContext.packageName)
            putExtra("ai.garmerix.guardian.sos.extra.CALL_ID", callId)
        }
        // The request code mixes the action hash with the call id hash, so different calls get
        // separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extras when a matching intent
        // already exists.
        return PendingIntent.getBroadcast(
            appContext,
            (action.hashCode() xor callId.hashCode()),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Records that the in-app warning was shown for [callId]. */
    fun onWarningShown(callId: Long, nowMillis: Long) {
        warningGate.recordWarningShown(callId, nowMillis)
    }

    /** Records that the user dismissed the in-app warning for [callId] as a false alarm. */
    fun onWarningDismissedAsFalseAlarm(callId: Long) {
        warningGate.recordDismissedAsFalseAlarm(callId)
    }

    /**
     * Evaluate a transition into Qualifying for [callId]. [vetoInputProvider] is re-invoked later
     * (at fire time) for a fresh veto re-check — it should read live call/screen state, not a
     * captured snapshot.
     */
    fun onEvidenceUpdated(
        callId: Long,
        triggerInput: SosTriggerInputBundle,
        vetoInputProvider: () -> SosVetoInput,
        nowMillis: Long,
    ) {
        // Nothing else below runs unless these four signals make the trigger fire.
        val trigger = SosTriggerEngine.evaluate(
            triggerInput.r1TelecomSimCodeInInboxWithCodeRequest,
            triggerInput.r6SpokenDigitsMatchLiveOtp,
            triggerInput.isolationConceptsFired,
            triggerInput.r5FinancialOtpArrivedDuringCall,
        )
        if (!trigger.fired) return

        // Only one window can be open per call id. A repeat trigger while it is open does nothing
        // and records no evidence.
        if (activeWindows.containsKey(callId)) return

        // The provider is called here for the first check and stored so fire can call it again.
        val vetoEvaluation = SosVetoEngine.evaluate(vetoInputProvider())
        if (!vetoEvaluation.isClear) {
            recordEvidence(trigger, vetoEvaluation.blockedBy, SosEvidenceOutcome.BLOCKED_BY_VETO, "Blocked at first evaluation.", nowMillis)
            return
        }

        // The gate is checked after the vetoes, so a vetoed attempt is recorded as BLOCKED_BY_VETO
        // even if the user was never warned.
        if (!warningGate.canProceedToNotify(callId)) {
            // C1 fired but the user has not been warned in-app yet: record it, no notification.
            recordEvidence(trigger, emptySet(), SosEvidenceOutcome.BLOCKED_AWAITING_USER_WARNING, "C1 fired but user has not yet been warned in-app.", nowMillis)
            return
        }

        // The window starts at nowMillis. Its outcome is only acted on when tick is called.
        val window = SosCancelWindow().also { it.start(nowMillis) }
        activeWindows[callId] = ActiveAttempt(trigger, window, vetoInputProvider)
        // Registered before the notification is posted, so its cancel and snooze actions have a
        // listener.
        ensureCancelActionReceiverRegistered()
        GarmerixNotifier.sosCancelWindow(
            appContext,
            "Garmerix: reminder set",
            actionPendingIntent("ai.garmerix.guardian.sos.action.CANCEL", callId),
            actionPendingIntent("ai.garmerix.guardian.sos.action.SNOOZE", callId),
        )
    }

    /** Checks the open cancel window for [callId] and acts on its outcome. */
    fun tick(callId: Long, nowMillis: Long) {
        // No entry means no open window, for example because an earlier tick already resolved it.
        val attempt = activeWindows[callId] ?: return
        when (attempt.window.outcome(nowMillis)) {
            // The entry is removed before fire is launched, so a second tick cannot launch fire
            // twice for the same attempt. fire uses this tick's nowMillis.
            CancelWindowOutcome.ELAPSED -> {
                activeWindows.remove(callId)
                GarmerixNotifier.cancelSosCancelWindowNotification(appContext)
                scope.launch { fire(callId, attempt, nowMillis) }
            }
            CancelWindowOutcome.CANCELLED -> {
                activeWindows.remove(callId)
                GarmerixNotifier.cancelSosCancelWindowNotification(appContext)
                recordEvidence(attempt.trigger, emptySet(), SosEvidenceOutcome.CANCELLED_BY_USER, "User cancelled during the window.", nowMillis)
            }
            CancelWindowOutcome.SNOOZED -> {
                activeWindows.remove(callId)
                GarmerixNotifier.cancelSosCancelWindowNotification(appContext)
                recordEvidence(attempt.trigger, emptySet(), SosEvidenceOutcome.SNOOZED_BY_USER, "User snoozed for this call.", nowMillis)
            }
            else -> {
                // still waiting
            }
        }
    }

    /**
     * This only marks the window. The evidence entry and the cleared notification follow on the
     * next tick. Does nothing when no window is open.
     */
    fun cancel(callId: Long) {
        activeWindows[callId]?.window?.cancel()
    }

    /**
     * Like cancel, this takes effect at the next tick, which records SNOOZED_BY_USER.
     */
    fun snoozeThisCall(callId: Long) {
        activeWindows[callId]?.window?.snoozeThisCall()
    }

    /** Call when the app comes to the foreground during a live call. */
    fun onAppOpened(callId: Long, nowMillis: Long) {
        // Pauses the window while the app is in the foreground. onAppClosed resumes it.
        activeWindows[callId]?.window?.pauseForAppOpen(nowMillis)
    }

    /** Call when the app goes back to the background during a live call. */
    fun onAppClosed(callId: Long, nowMillis: Long) {
        activeWindows[callId]?.window?.resume(nowMillis)
    }

    /**
     * The checks run in order: veto, rate limit, armed nominees, send. The first one that blocks
     * records its outcome and stops.
     */
    private suspend fun fire(callId: Long, attempt: ActiveAttempt, nowMillis: Long) {
        // One final veto re-check at fire time, not just at window start.
        val vetoEvaluation = SosVetoEngine.evaluate(attempt.vetoInputProvider())
        if (!vetoEvaluation.isClear) {
            recordEvidence(attempt.trigger, vetoEvaluation.blockedBy, SosEvidenceOutcome.BLOCKED_BY_VETO, "Blocked at fire-time re-check.", nowMillis)
            return
        }

        val lastAutoNotifyAt = SosFireStateStore.getLastAutoNotifyAtMillis(appContext)
        // Consumes the stored re-arm flag.
        val explicitlyRearmed = SosFireStateStore.consumeRearmFlag(appContext)
        if (!SosRateLimiter.canAutoNotify(lastAutoNotifyAt, nowMillis, explicitlyRearmed)) {
            recordEvidence(attempt.trigger, emptySet(), SosEvidenceOutcome.BLOCKED_BY_RATE_LIMIT, "One auto-notify per 30 days already used.", nowMillis)
            return
        }

        val nominees = NomineeStore.getNominees(appContext)
        // Only nominees armed at nowMillis get an alert. The others are skipped without any
        // record.
        val armed = nominees.filter { NomineeArming.isArmed(it, nowMillis) }
        if (armed.isEmpty()) {
            recordEvidence(attempt.trigger, emptySet(), SosEvidenceOutcome.NO_ARMED_NOMINEE, "No armed nominee configured.", nowMillis)
            return
        }

        val userName = SosFireStateStore.getProtectedUserName(appContext) ?: "the user"
        // The first matched condition becomes the trigger rule, or "UNKNOWN" if there is none.
        val presumedCause = attempt.trigger.matchedConditions.firstOrNull()?.name ?: "UNKNOWN"

        var sentCount = 0
        for (nominee in armed) {
            val request = SosAlertRequest(
                nomineeEmail = nominee.email,
                nomineeName = nominee.name,
                protectedUserName = userName,
                protectedUserEmail = SecurePrefs.getEmail(appContext),
                subject = SosMessages.nomineeAlertSubject(userName),
                body = SosMessages.nomineeAlertBody(userName),
                triggerRule = presumedCause,
                firedAtMillis = nowMillis,
            )
            // A thrown exception becomes a failed result, so one nominee's failure does not stop
            // the loop.
            val result = runCatching { sender.sendAlert(request) }
                .getOrElse { SosSendResult(success = false, error = it.message) }
            if (result.success) {
                sentCount++
                result.alertId?.let { SosFireStateStore.recordAlertId(appContext, nominee.id, it) }
            } else {
                // The lock is shared with flushPendingSends. Without it, an enqueue between that
                // method's getAll and saveAll would be overwritten and lost.
                pendingSendMutex.withLock {
                    SosPendingSendStore.enqueue(appContext, SosRetryScheduler.enqueue(request, nowMillis))
                }
            }
        }

        // The rate-limit timestamp is set only when at least one send succeeded immediately;
        // retry-queued sends set it when they are later delivered from the queue.
        if (sentCount > 0) {
            // Set only here on this path, so a run with no immediate success leaves the rate limit
            // open for the retry path.
            SosFireStateStore.setLastAutoNotifyAtMillis(appContext, nowMillis)
            recordEvidence(attempt.trigger, emptySet(), SosEvidenceOutcome.SENT, "Sent to $sentCount of ${armed.size} nominee(s).", nowMillis)
        } else {
            // Recorded only when every armed nominee failed. In a partial run, such as 1 of 3, the
            // failures show only in the SENT note's count.
            recordEvidence(attempt.trigger, emptySet(), SosEvidenceOutcome.SEND_FAILED, "All sends failed — queued for retry.", nowMillis)
        }
    }

    /**
     * Sends a retraction for each recently sent alert, then records the retraction once every one
     * went through. The alert ids stay, so a failed retraction can be tried again.
     */
    fun retractFalseAlarm(nowMillis: Long) {
        // Runs asynchronously and uses the caller's nowMillis for every retraction.
        scope.launch {
            val userName = SosFireStateStore.getProtectedUserName(appContext) ?: "the user"
            var failedCount = 0
            // One retraction is sent per stored alert id. Failures are counted and the loop keeps
            // going.
            for (priorAlertId in SosFireStateStore.getRecentAlertIds(appContext)) {
                val result = runCatching {
                    sender.sendRetraction(
                        SosRetractionRequest(
                            alertId = priorAlertId,
                            subject = SosMessages.retractionSubject(userName),
                            body = SosMessages.retractionBody(userName),
                            retractedAtMillis = nowMillis,
                        ),
                    )
                }.getOrElse { SosSendResult(success = false, error = it.message) }
                if (!result.success) failedCount++
            }
            if (failedCount > 0) return@launch
            // If there were no recent alert ids, the loop never runs, failedCount stays 0 and
            // RETRACTED is still recorded. The entry is built here directly because no trigger
            // result exists.
            SosEvidenceStore.appendEntry(
                appContext,
                SosEvidenceEntry(
                    firedAtMillis = nowMillis,
                    matchedConditions = emptySet(),
                    isolationConcepts = emptySet(),
                    smsCategories = emptySet(),
                    blockedByVetoes = emptySet(),
                    outcome = SosEvidenceOutcome.RETRACTED,
                    note = "User retracted as false alarm.",
                ),
            )
        }
    }

    /** Registers a connectivity callback that flushes due retries when a network becomes available. */
    fun startConnectivityFlush() {
        if (connectivityCallback != null) return
        // Returns quietly if the service is unavailable. No callback is stored, so a later call
        // tries again.
        val connectivityManager =
            appContext.getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Called every time a default network becomes available, using the current
                // wall-clock time.
                scope.launch { flushPendingSends(System.currentTimeMillis()) }
            }
        }
        // The callback is stored even when registration fails, so this method will not try again.
        runCatching { connectivityManager.registerDefaultNetworkCallback(callback) }
            .onFailure { Log.w(TAG, "[SosOrchestrator] could not register connectivity callback", it) }
        connectivityCallback = callback
    }

    internal suspend fun flushPendingSends(nowMillis: Long) {
        pendingSendMutex.withLock {
            // The whole queue is read and rebuilt under the lock and saved once at the end.
            // Entries not yet due stay unchanged, successes are dropped and failures are replaced
            // by their rescheduled form.
            val all = SosPendingSendStore.getAll(appContext)
            val remaining = mutableListOf<PendingSosSend>()
            val nominees = NomineeStore.getNominees(appContext)
            for (pending in all) {
                if (!SosRetryScheduler.isDue(pending, nowMillis)) {
                    remaining += pending
                    continue
                }
                val result = runCatching { sender.sendAlert(pending.request) }
                    .getOrElse { SosSendResult(success = false, error = it.message) }
                if (result.success) {
                    // delivered: dropped from the retry queue
                    val nominee = nominees.firstOrNull { it.email == pending.request.nomineeEmail }
                    result.alertId?.let { id -> nominee?.let { SosFireStateStore.recordAlertId(appContext, it.id, id) } }
                    // Every delivered retry moves the rate-limit timestamp to nowMillis.
                    SosFireStateStore.setLastAutoNotifyAtMillis(appContext, nowMillis)
                } else {
                    remaining += SosRetryScheduler.afterFailedAttempt(pending, nowMillis)
                }
            }
            SosPendingSendStore.saveAll(appContext, remaining)
        }
    }

    /**
     * Builds an evidence entry from the trigger result. SMS categories are always empty here.
     */
    private fun recordEvidence(
        trigger: SosTriggerResult,
        blockedBy: Set<SosVeto>,
        outcome: SosEvidenceOutcome,
        note: String,
        nowMillis: Long,
    ) {
        SosEvidenceStore.appendEntry(
            appContext,
            SosEvidenceEntry(
                firedAtMillis = nowMillis,
                matchedConditions = trigger.matchedConditions,
                isolationConcepts = trigger.distinctIsolationConceptsObserved,
                smsCategories = emptySet(),
                blockedByVetoes = blockedBy,
                outcome = outcome,
                note = note,
            ),
        )
    }

    companion object {
        private const val TAG = "SosOrchestrator"
        /**
         * Kept in the companion so every orchestrator in the process shares one lock over the
         * pending-send store.
         */
        private val pendingSendMutex = Mutex()
    }
}
