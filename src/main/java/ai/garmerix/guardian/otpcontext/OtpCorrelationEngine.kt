package ai.garmerix.guardian.otpcontext

/**
 * The pure R1-R15 decision tree. No Android framework calls, no
 * regex, no IO.
 *
 * Rules are evaluated in priority order; the FIRST rule that fires
 * wins. R14's WhatsApp downgrade is folded in as a post-processing
 * step on whichever positive verdict would otherwise have been
 * emitted (STRONG_SCAM/LIKELY_LEGITIMATE, specifically).
 */
object OtpCorrelationEngine {

    /** R11-R13: arm window for the newest code received at or before the request. */
    const val OTP_ARM_WINDOW_MS: Long = 900_000L          // 15 min

    /** R1-R4, R9: how old the newest code received at or before the request may be. */
    const val OTP_RECENCY_WINDOW_MS: Long = 600_000L      // 10 min

    /** R7, R8 and the delivery R12: window for an ECOM_DELIVERY code. */
    const val DELIVERY_HANDOVER_WINDOW_MS: Long = 30 * 60_000L  // 30 min

    private val FINANCIAL_NO_GOVT = setOf(
        OtpCategory.BANK_TXN, OtpCategory.CARD_CNP, OtpCategory.UPI_WALLET, OtpCategory.PAYMENT_GATEWAY,
    )
    /**
     * TELECOM_SIM is left out of the R9 set because R1 claims recent SIM codes first.
     */
    private val R5_ARRIVAL_CATEGORIES = FINANCIAL_NO_GOVT + OtpCategory.GOVT_UIDAI + OtpCategory.TELECOM_SIM
    private val R9_SUBSTITUTION_CATEGORIES = FINANCIAL_NO_GOVT + OtpCategory.GOVT_UIDAI

    fun correlate(
        signals: TranscriptSignals,
        requestHeardAtMillis: Long,
        nowMillis: Long,
        inboxAvailable: Boolean,
        deliveryNotificationCorroborated: Boolean,
        events: List<OtpInboxEvent>,
    ): OtpCorrelationResult {
        // When nowMillis equals requestHeardAtMillis, the arrival window below is empty, so R5
        // cannot fire.
        require(nowMillis >= requestHeardAtMillis) { "nowMillis must be >= requestHeardAtMillis" }

        // R15 — evaluated first, before anything that requires inbox data at all.
        if (!inboxAvailable) {
            // Without inbox access this returns before R6 or any event check, whatever the events
            // list holds.
            return if (signals.callerNumberUnknown && signals.hasCallbackRefusalOrSecrecyOrder) {
                OtpCorrelationResult(
                    verdict = OtpCorrelationVerdict.SUSPICIOUS,
                    matchedRule = "R15",
                    apexSosTrigger = false,
                    reasons = listOf(
                        "Inbox unavailable (not the default SMS handler, or READ_SMS restricted); " +
                            "unknown caller plus a callback-refusal/secrecy-order signal fired — the " +
                            "inbox-independent backstop."
                    ),
                )
            } else {
                OtpCorrelationResult(
                    verdict = OtpCorrelationVerdict.INCONCLUSIVE,
                    matchedRule = "R15-no-backstop",
                    apexSosTrigger = false,
                    reasons = listOf("Inbox unavailable and no inbox-independent backstop signal fired."),
                )
            }
        }

        // R6 — user spoke the code's digits back.
        if (signals.spokenDigitsMatchLiveOtp) {
            // There is no deciding event here, so R6 is never downgraded by R14.
            return OtpCorrelationResult(
                verdict = OtpCorrelationVerdict.STRONG_SCAM,
                matchedRule = "R6",
                apexSosTrigger = false,
                reasons = listOf("User-spoken digits fuzzy-matched a live financial/government/telecom-category code — disclosure confirmed."),
            )
        }

        val windowEvents = events.filter { it.timestampMillis in (requestHeardAtMillis + 1)..nowMillis }
        // The earliest arrival wins, so the latency is measured to the first code after the
        // request. ECOM_DELIVERY, SOCIAL_LOGIN, RIDE_PIN and UNKNOWN arrivals never fire R5.
        val firstArrival = windowEvents.filter { it.category in R5_ARRIVAL_CATEGORIES }.minByOrNull { it.timestampMillis }

        // R5 — arrival-window proof, strictly after the request.
        if (firstArrival != null) {
            val latencyMs = firstArrival.timestampMillis - requestHeardAtMillis
            // Only a TELECOM_SIM arrival raises apexSosTrigger. The downgrade checks the arrival
            // event firstArrival, not the newest earlier code.
            return OtpCorrelationResult(
                verdict = OtpCorrelationVerdict.STRONG_SCAM,
                matchedRule = "R5",
                apexSosTrigger = firstArrival.category == OtpCategory.TELECOM_SIM,
                reasons = listOf(
                    "A ${firstArrival.category} code arrived ${latencyMs}ms AFTER the caller was heard asking " +
                        "for one — proves the attacker triggered it while talking."
                ),
            ).downgradeIfWhatsAppSourced(firstArrival)
        }

        // This takes the newest event of any category, not just the R5 ones. That single event
        // decides every later rule, so a TELECOM_SIM code sitting behind a newer ECOM_DELIVERY
        // code never reaches R1. On equal timestamps the earliest in list order is kept.
        val lastBeforeOrAt = events.filter { it.timestampMillis <= requestHeardAtMillis }.maxByOrNull { it.timestampMillis }
        // This is null exactly when lastBeforeOrAt is null, which is why each later deltaMs!!
        // comes after a lastBeforeOrAt null check. It is never negative. A code at 09:52:00 for a
        // request at 10:00:00 gives 480_000, inside the 600_000 recency window.
        val deltaMs: Long? = lastBeforeOrAt?.let { requestHeardAtMillis - it.timestampMillis }

        // R1 — a recent TELECOM_SIM code in the inbox.
        if (deltaMs != null && lastBeforeOrAt!!.category == OtpCategory.TELECOM_SIM && deltaMs <= OTP_RECENCY_WINDOW_MS) {
            return OtpCorrelationResult(
                verdict = OtpCorrelationVerdict.STRONG_SCAM,
                matchedRule = "R1",
                apexSosTrigger = true,
                reasons = listOf(
                    "A TELECOM_SIM (UPC/SIM-port/SIM-replacement/eSIM) code sits in the inbox — " +
                        "apex severity, no legitimate phone request exists for this category."
                ),
            ).downgradeIfWhatsAppSourced(lastBeforeOrAt)
        }

        // R9 — ride-hailing claim contradicted by a substitution-category code.
        if (signals.claimsRideHailingDriver
            && lastBeforeOrAt != null
            && (lastBeforeOrAt.category in R9_SUBSTITUTION_CATEGORIES)
            && deltaMs!! <= OTP_RECENCY_WINDOW_MS
        ) {
            // R9 and R3 match subsets of R2's condition, so they must stay ahead of R2 or their
            // matchedRule would never be emitted.
            return OtpCorrelationResult(
                verdict = OtpCorrelationVerdict.STRONG_SCAM,
                matchedRule = "R9",
                apexSosTrigger = false,
                reasons = listOf(
                    "Caller claims to be a cab/ride-hailing driver, but the newest inbox code is " +
                        "${lastBeforeOrAt.category} — a trip PIN never carries an amount or " +
                        "beneficiary; this is a substitution attack, not a trip PIN request."
                ),
            ).downgradeIfWhatsAppSourced(lastBeforeOrAt)
        }

        // R3 — law-enforcement/digital-arrest framing alongside a UIDAI code.
        if (signals.claimsLawEnforcementOrDigitalArrest
            && lastBeforeOrAt != null
            && lastBeforeOrAt.category == OtpCategory.GOVT_UIDAI
            && deltaMs!! <= OTP_RECENCY_WINDOW_MS
        ) {
            return OtpCorrelationResult(
                verdict = OtpCorrelationVerdict.STRONG_SCAM,
                matchedRule = "R3",
                apexSosTrigger = false,
                reasons = listOf("Caller invokes a law-enforcement/digital-arrest style script while a GOVT_UIDAI code sits in the inbox."),
            ).downgradeIfWhatsAppSourced(lastBeforeOrAt)
        }

        // R2 — newest code IS a substitution-category ask.
        if (lastBeforeOrAt != null && lastBeforeOrAt.category in R9_SUBSTITUTION_CATEGORIES && deltaMs!! <= OTP_RECENCY_WINDOW_MS) {
            return OtpCorrelationResult(
                verdict = OtpCorrelationVerdict.STRONG_SCAM,
                matchedRule = "R2",
                apexSosTrigger = false,
                reasons = listOf(
                    "Newest inbox code is ${lastBeforeOrAt.category} — no legitimate phone request " +
                        "ever asks for this; the parsed category should be surfaced verbatim to the user."
                ),
            ).downgradeIfWhatsAppSourced(lastBeforeOrAt)
        }

        // R4 — social/messaging-login takeover pattern.
        if (lastBeforeOrAt != null && lastBeforeOrAt.category == OtpCategory.SOCIAL_LOGIN && deltaMs!! <= OTP_RECENCY_WINDOW_MS) {
            return OtpCorrelationResult(
                verdict = OtpCorrelationVerdict.STRONG_SCAM,
                matchedRule = "R4",
                apexSosTrigger = false,
                reasons = listOf("Newest inbox code is SOCIAL_LOGIN — account-takeover pattern."),
            ).downgradeIfWhatsAppSourced(lastBeforeOrAt)
        }

        // R8 — delivery-style code + refund/fee/QR framing in the caller's script.
        if (lastBeforeOrAt != null && lastBeforeOrAt.category == OtpCategory.ECOM_DELIVERY
            && deltaMs!! <= DELIVERY_HANDOVER_WINDOW_MS
            && signals.deliveryScriptHasRefundFeeOrQr
        ) {
            // R8 runs before R7, so refund/fee/QR framing gives STRONG_SCAM even when a delivery
            // notification corroborates the code.
            return OtpCorrelationResult(
                verdict = OtpCorrelationVerdict.STRONG_SCAM,
                matchedRule = "R8",
                apexSosTrigger = false,
                reasons = listOf(
                    "Delivery-category code present, but the caller's script adds refund/fee/QR " +
                        "framing — refunds and cancellations never require voicing an OTP."
                ),
            ).downgradeIfWhatsAppSourced(lastBeforeOrAt)
        }

        // R7 — legitimate delivery handoff, corroborated by an actual parcel notification.
        if (lastBeforeOrAt != null && lastBeforeOrAt.category == OtpCategory.ECOM_DELIVERY
            && deltaMs!! <= DELIVERY_HANDOVER_WINDOW_MS
            && deliveryNotificationCorroborated
        ) {
            // Integer division truncates, so 119_999 ms shows as 1min.
            return OtpCorrelationResult(
                verdict = OtpCorrelationVerdict.LIKELY_LEGITIMATE,
                matchedRule = "R7",
                apexSosTrigger = false,
                reasons = listOf(
                    "ECOM_DELIVERY code (${deltaMs / 60_000}min old) corroborated by an 'out for " +
                        "delivery' notification — hand it over at the door only, after seeing the parcel."
                ),
            ).downgradeIfWhatsAppSourced(lastBeforeOrAt)
        }

        // R12 — delivery-style code present, corroboration leg missing (cautious, not benign).
        if (lastBeforeOrAt != null && lastBeforeOrAt.category == OtpCategory.ECOM_DELIVERY
            && deltaMs!! <= DELIVERY_HANDOVER_WINDOW_MS
        ) {
            // This catches ECOM_DELIVERY codes up to 30 min old that R8 and R7 left. It is not
            // passed through the R14 downgrade. A delivery code older than 30 min is also past the
            // 15 min arm window, so it ends at R13.
            return OtpCorrelationResult(
                verdict = OtpCorrelationVerdict.SUSPICIOUS,
                matchedRule = "R12",
                apexSosTrigger = false,
                reasons = listOf(
                    "ECOM_DELIVERY code present but no corroborating delivery notification found — " +
                        "missing a required leg for R7, treated cautiously rather than legitimate."
                ),
            )
        }

        // R10 — ride-hailing driver claim, no contradicting inbox evidence.
        if (signals.claimsRideHailingDriver
            && (lastBeforeOrAt == null || lastBeforeOrAt.category == OtpCategory.RIDE_PIN)
        ) {
            // This is reached only when no earlier rule fired. A RIDE_PIN of any age qualifies,
            // and so does an empty before-request inbox. A substitution-category code older than
            // 10 min is not RIDE_PIN, so it skips R10.
            return OtpCorrelationResult(
                verdict = OtpCorrelationVerdict.INCONCLUSIVE,
                matchedRule = "R10",
                apexSosTrigger = false,
                reasons = listOf(
                    "Caller claims to be a driver asking for a trip PIN with no contradicting " +
                        "inbox evidence — low-harm, soft nudge only, never an alarm."
                ),
            )
        }

        // R12 — UNKNOWN-category code, within the arm window, never trusted as benign.
        if (lastBeforeOrAt != null && lastBeforeOrAt.category == OtpCategory.UNKNOWN && deltaMs!! <= OTP_ARM_WINDOW_MS) {
            // UNKNOWN uses the 15 min arm window, not the 10 min recency window.
            return OtpCorrelationResult(
                verdict = OtpCorrelationVerdict.SUSPICIOUS,
                matchedRule = "R12",
                apexSosTrigger = false,
                reasons = listOf("Newest inbox code did not match any known issuer category — fail closed, logged for corpus growth, never treated as benign."),
            )
        }

        // R11 — zero OTP-shaped messages in the inbox at all.
        if (lastBeforeOrAt == null) {
            // Codes in non-R5 categories may still have arrived after the request; only the
            // before-or-at side is empty.
            return OtpCorrelationResult(
                verdict = OtpCorrelationVerdict.SUSPICIOUS,
                matchedRule = "R11",
                apexSosTrigger = false,
                reasons = listOf(
                    "No OTP-shaped message in the inbox at all — could be an innocuous in-app code, " +
                        "or the seconds before a triggered code lands. Raise sensitivity; keep the R5 " +
                        "arrival watcher armed."
                ),
            )
        }

        // R11 — newest code within the arm window that no rule above resolved.
        if (deltaMs!! <= OTP_ARM_WINDOW_MS) {
            // This covers codes no rule resolved within 15 min. A SOCIAL_LOGIN code 12 min old
            // misses R4's 10 min limit and lands here.
            return OtpCorrelationResult(
                verdict = OtpCorrelationVerdict.SUSPICIOUS,
                matchedRule = "R11",
                apexSosTrigger = false,
                reasons = listOf("Newest inbox code (${lastBeforeOrAt.category}, ${deltaMs / 60_000}min old) did not resolve to a decisive rule above — armed, not yet decisive."),
            )
        }

        // R13 — same as R11 outside the arm window, so the code's existence proves nothing about THIS call.
        return OtpCorrelationResult(
            verdict = OtpCorrelationVerdict.INCONCLUSIVE,
            matchedRule = "R13",
            apexSosTrigger = false,
            reasons = listOf("Newest inbox code (${lastBeforeOrAt.category}) is ${deltaMs / 60_000}min old — decayed past the arm window; let the transcript concepts carry the verdict."),
        )
    }

    /**
     * R14 post-match validation: a WhatsApp-sourced category match is
     * never allowed to produce STRONG_SCAM or LIKELY_LEGITIMATE — those
     * verdicts are downgraded to SUSPICIOUS here, after whichever rule
     * fired, before it leaves this engine.
     */
    private fun OtpCorrelationResult.downgradeIfWhatsAppSourced(decidingEvent: OtpInboxEvent): OtpCorrelationResult {
        // Only the source of the event that fired the rule is checked, not any other event.
        if (decidingEvent.source != OtpSource.WHATSAPP_NOTIFICATION) return this
        // SUSPICIOUS and INCONCLUSIVE pass through unchanged.
        if (verdict != OtpCorrelationVerdict.STRONG_SCAM && verdict != OtpCorrelationVerdict.LIKELY_LEGITIMATE) return this
        // matchedRule is replaced with "R14", but the firing rule's reason stays first in reasons.
        // apexSosTrigger is cleared, so a WhatsApp-sourced TELECOM_SIM code never raises SOS.
        return copy(
            verdict = OtpCorrelationVerdict.SUSPICIOUS,
            matchedRule = "R14",
            apexSosTrigger = false,
            reasons = reasons + "Downgraded per R14: this code was seen only in a WhatsApp " +
                "notification preview, not SMS — no DLT header exists to corroborate the category, " +
                "and notification text can be hidden/muted/collapsed. Treated as low-confidence, " +
                "never as proof."
        )
    }
}
