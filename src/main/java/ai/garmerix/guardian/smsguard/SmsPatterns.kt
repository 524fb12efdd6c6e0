/*
 * Scans SMS text for scam signals by running per-category, case-insensitive regex lists and
 * returning, for each configured category, whether it matched, the matched spans and a fixed
 * explanation. detect works in two passes. The first collects raw matches per category: OTP
 * requests are filtered by a short negation lookback and widened by redirect phrases, and
 * SALARY_BAIT is emptied in transactional messages. The second builds the final list and derives
 * the two composite categories from other categories' raw matches, a rupee-currency check and that
 * same transactional flag. The file-level regexes and the PRIMARY/SECONDARY sets are shared state,
 * and the object's init check keeps the two evidentiary categories out of both sets.
 */
package ai.garmerix.guardian.smsguard

/**
 * Offline, on-device regex pattern library for SMS scam detection.
 *
 * All patterns are case-insensitive. Multi-word phrases tolerate flexible whitespace, and
 * common transliterations/Hinglish spellings are matched alongside English where practical,
 * plus a small set of Hindi-script (Devanagari) phrases for payment and threat categories.
 *
 * Precision guards:
 *  - Negated OTP requests ("never share your OTP", "do not send the OTP") don't fire.
 *  - SALARY_BAIT is skipped for messages in a transactional (bank/card/UPI) context.
 *  - The composite categories (JOB_SCAM_WHATSAPP_REDIRECT, FOREIGN_NUMBER_INDIA_OFFER) only
 *    fire alongside an actual solicitation signal and never in a transactional context.
 */
object SmsPatterns {

    // JOB_OFFER_LANGUAGE and SALARY_BAIT are evidentiary-only: they must never flag a message
    // by themselves, so they may not appear in the primary or secondary category sets.
    init {
        // check throws IllegalStateException during object initialization, so adding
        // JOB_OFFER_LANGUAGE to either set makes the first access to SmsPatterns fail rather than
        // letting the category flag messages silently.
        check(
            ScamCategory.JOB_OFFER_LANGUAGE !in PRIMARY_CATEGORIES &&
                ScamCategory.JOB_OFFER_LANGUAGE !in SECONDARY_CATEGORIES
        ) {
            "invariant violated: JOB_OFFER_LANGUAGE is evidentiary-only and must never be a PRIMARY or SECONDARY category"
        }
        // Same guard for SALARY_BAIT; both checks read only the top-level sets, never the
        // categories map.
        check(
            ScamCategory.SALARY_BAIT !in PRIMARY_CATEGORIES &&
                ScamCategory.SALARY_BAIT !in SECONDARY_CATEGORIES
        ) {
            "invariant violated: SALARY_BAIT is evidentiary-only and must never be a PRIMARY or SECONDARY category"
        }
    }

    /** Case-insensitive, whitespace-tolerant free-text matching. */
    private fun r(pattern: String) = Regex(pattern, RegexOption.IGNORE_CASE)

    /**
     * mapOf keeps insertion order, so this declaration order is the order of detect's results.
     * Each entry pairs a pattern list with the explanation returned whether or not the category
     * matched. The regexes are compiled once, when the object is first initialized.
     */
    private val categories: Map<ScamCategory, CategoryConfig> = mapOf(
        ScamCategory.OTP_REQUEST to CategoryConfig(
            patterns = listOf(
                r("share\\s*(?:your\\s*)?otp"),
                r("share\\s*(?:the\\s*)?otp"),
                r("send\\s*(?:us\\s*|me\\s*)?(?:your\\s*)?otp"),
                r("tell\\s*(?:us\\s*|me\\s*)?(?:the\\s*)?otp"),
                r("tell\\s*me\\s*the\\s*(?:otp|code)"),
                r("provide\\s*(?:your\\s*)?otp"),
                r("reveal\\s*(?:your\\s*)?otp"),
                r("share\\s*the\\s*code"),
                r("otp\\s*bhejo"),
                r("otp\\s*share\\s*karo"),
                r("otp\\s*batao"),
                r("code\\s*batao"),
                // Generic imperative: a share/send-style verb, a short lead, then the code noun.
                r("(?:share|tell|send|forward|provide|confirm|give|read\\s*out)\\s*(?:us\\s*|me\\s*)?[\\w\\s]{0,20}?(?:otp|code|pin|verification\\s*code)\\b"),
                r("verify\\s*with\\s*(?:the\\s*|your\\s*)?(?:otp|code|pin|verification\\s*code)\\b")
            ),
            explanation =
                "The message asks the recipient to send, share, or reveal an OTP or verification " +
                "code. No legitimate bank, government office, or delivery service ever asks you to " +
                "hand over an OTP — a real OTP is something they sent YOU. (Messages that merely " +
                "state an OTP was sent, including the standard \"do not share this OTP\" safety " +
                "notice, are deliberately not flagged.)"
        ),

        ScamCategory.PAYMENT_DEMAND to CategoryConfig(
            patterns = listOf(
                r("please\\s*transfer"),
                r("kindly\\s*transfer"),
                r("transfer\\s*(?:the\\s*)?(?:amount|money|fund)"),
                r("transfer\\s*(?:it\\s*|the\\s*(?:amount|money)\\s*)?to\\s*verify"),
                r("processing\\s*fee"),
                r("clearance\\s*fee"),
                r("security\\s*deposit"),
                r("refundable\\s*deposit"),
                r("verification\\s*amount"),
                r("pay\\s*(?:a\\s*)?(?:small\\s*)?fee"),
                r("penalty\\s*of\\s*(?:rs\\.?|inr|₹)"),
                r("fine\\s*of\\s*(?:rs\\.?|inr|₹)"),
                r("paisa\\s*transfer\\s*karo"),
                r("paise\\s*bhejo"),
                // "my"/"his"/"her"/"this"/"the" UPI only -- never "your".
                r("transfer\\s*(?:rs\\.?|inr|₹)?\\s*[\\d][\\d,]*\\s*(?:rupees?|rs\\.?|inr|₹)?\\s*(?:in|to|on|via)\\s*(?:my|his|her|this|the)\\s*upi"),
                r("(?:send|pay)\\s*(?:me\\s*)?(?:rs\\.?|inr|₹)?\\s*[\\d][\\d,]*\\s*(?:rupees?)?\\s*(?:on|to|via)\\s*(?:my|this)\\s*upi"),
                r("upi\\s*(?:par|pe|per)\\s*transfer\\s*karo"),
                // Hindi-script (Devanagari): "यूपीआई पर ... ट्रांसफर करो" / "ट्रांसफर करो"
                r("यूपीआई\\s*पर.{0,30}ट्रांसफर\\s*करो"),
                r("ट्रांसफर\\s*करो")
            ),
            explanation =
                "The message demands a transfer, a named fee, or a deposit. Routine bank " +
                "debit/credit alerts describe transactions that already happened — they don't ask " +
                "you to now send money to 'clear', 'verify', or 'release' something."
        ),

        ScamCategory.URGENCY_THREAT to CategoryConfig(
            patterns = listOf(
                r("account\\s*will\\s*be\\s*blocked\\s*(?:immediately|today|within)"),
                r("last\\s*warning"),
                r("final\\s*warning"),
                r("act\\s*now\\s*or"),
                r("within\\s*24\\s*hours\\s*or"),
                r("arrest\\s*warrant"),
                r("turant\\s*karo"),
                r("jaldi\\s*karo"),
                r("abhi\\s*karo\\s*(?:varna|nahi\\s*to)")
            ),
            explanation =
                "The message applies time pressure or threatens a consequence to stop the recipient " +
                "from pausing to verify the claim independently — a standard social-engineering " +
                "pressure tactic."
        ),

        ScamCategory.AUTHORITY_IMPERSONATION to CategoryConfig(
            patterns = listOf(
                r("\\bcbi\\b"),
                r("cyber\\s*crime\\s*(?:branch|cell)"),
                r("\\bcyber\\s*cell\\b"),
                r("\\btrai\\b"),
                r("income\\s*tax\\s*department"),
                r("narcotics\\s*(?:control\\s*)?(?:bureau|department)"),
                r("\\bnarcotics\\b"),
                r("reserve\\s*bank\\s*of\\s*india"),
                r("\\brbi\\b"),
                r("enforcement\\s*directorate"),
                r("crime\\s*branch"),
                r("police\\s*commissioner"),
                r("digital\\s*arrest"),
                r("house\\s*arrest"),
                r("digital\\s*house\\s*arrest"),
                r("court\\s*notice"),
                r("court\\s*summons?"),
                r("legal\\s*action\\s*will\\s*be\\s*taken"),
                r("aadhaar\\s*(?:card\\s*)?(?:has\\s*been|is\\s*being|was)\\s*(?:used|misused)"),
                r("fir\\s*(?:has\\s*been\\s*)?(?:registered|filed)"),
                r("case\\s*(?:has\\s*been\\s*)?registered\\s*against\\s*you"),
                r("case\\s*number")
            ),
            explanation =
                "The message claims to represent a law-enforcement or regulatory authority (e.g. " +
                "CBI, cyber cell, TRAI, RBI, Enforcement Directorate). Genuine agencies do not " +
                "send SMS demanding payment, OTPs, or threatening 'digital arrest' — this is a " +
                "well-documented fraud technique, not a real legal process."
        ),

        ScamCategory.LOTTERY_PRIZE to CategoryConfig(
            patterns = listOf(
                r("you\\s*(?:have\\s*)?won"),
                r("lucky\\s*(?:draw|winner)"),
                r("\\bkbc\\b"),
                r("\\blottery\\b"),
                r("prize\\s*(?:money|claim)"),
                r("claim\\s*(?:your\\s*)?prize"),
                r("jeeta\\s*hai"),
                r("inaam\\s*jeeta")
            ),
            explanation =
                "The message claims the recipient has won a lottery, prize, or draw they never " +
                "entered (often invoking KBC/game-show branding). This is a classic advance-fee " +
                "scam — a real prize is never released only after you pay a 'claim fee' or " +
                "'processing charge' first."
        ),

        ScamCategory.FAKE_KYC to CategoryConfig(
            patterns = listOf(
                r("kyc\\s*(?:has\\s*)?expired"),
                r("kyc\\s*(?:will\\s*)?(?:expire|lapse)"),
                r("update\\s*(?:your\\s*)?kyc"),
                r("complete\\s*(?:your\\s*)?kyc"),
                r("update\\s*(?:your\\s*)?(?:pan|aadhaar)"),
                r("kyc\\s*update\\s*karo"),
                r("pan\\s*card\\s*link\\s*karo")
            ),
            explanation =
                "The message claims KYC has expired or must be urgently updated, or asks for " +
                "PAN/Aadhaar details. KYC-update scams are one of the most common impersonation " +
                "techniques against Indian bank customers — verify independently via the bank's " +
                "own app or branch, never via a link in this message."
        ),

        ScamCategory.LOAN_TRAP to CategoryConfig(
            patterns = listOf(
                r("instant\\s*loan\\s*approved"),
                r("pre[\\s-]*approved\\s*loan"),
                r("loan\\s*(?:of\\s*)?(?:rs\\.?|inr|₹)[\\d,]+\\s*approved"),
                r("apply\\s*(?:for\\s*)?instant\\s*loan"),
                r("loan\\s*without\\s*documents"),
                r("low\\s*interest\\s*loan"),
                r("(?:your\\s*)?loan\\s*(?:has\\s*been\\s*|is\\s*)?(?:activated|active)\\b"),
                r("loan\\s*(?:has\\s*been\\s*)?(?:approved|sanctioned)\\b"),
                r("log\\s*in\\s*to\\s*(?:the\\s*)?app\\s*to\\s*view[^.]*loan")
            ),
            explanation =
                "The message advertises or 'activates' an instant/pre-approved loan and pushes " +
                "you to a link or app. Genuine lenders reference your account and say a loan was " +
                "disbursed/credited — they don't tell you to click a link to 'log in and view' a " +
                "loan. Predatory loan-app scams use exactly this pitch to get victims to install " +
                "an app that harvests contacts/photos for blackmail."
        ),

        ScamCategory.COURIER_PARCEL to CategoryConfig(
            patterns = listOf(
                r("parcel\\s*(?:is\\s*)?held"),
                r("parcel\\s*(?:has\\s*been\\s*)?seized"),
                r("customs\\s*duty"),
                r("delivery\\s*failed"),
                r("package\\s*(?:is\\s*)?on\\s*hold"),
                r("courier\\s*(?:is\\s*)?undelivered"),
                r("shipment\\s*(?:is\\s*)?on\\s*hold")
            ),
            explanation =
                "The message claims a parcel/courier is held, seized, or undeliverable pending a " +
                "payment or link click. This is a widely used pretext to either collect a small " +
                "'customs fee' payment or lure a click on a phishing link."
        ),

        ScamCategory.REFUND_BAIT to CategoryConfig(
            patterns = listOf(
                r("refund\\s*(?:is\\s*)?pending"),
                r("refund\\s*(?:of\\s*)?(?:rs\\.?|inr|₹)[\\d,]+"),
                r("click\\s*to\\s*claim\\s*(?:your\\s*)?refund"),
                r("refund\\s*initiated"),
                r("claim\\s*(?:your\\s*)?refund")
            ),
            explanation =
                "The message dangles a pending refund with a link to 'claim' it. Real refunds " +
                "(bank, e-commerce, tax) are credited automatically to the original payment " +
                "method — they never require clicking an SMS link to 'release' the money."
        ),

        ScamCategory.JOB_SCAM to CategoryConfig(
            patterns = listOf(
                r("work\\s*from\\s*home"),
                r("earn\\s*(?:rs\\.?|inr|₹)?[\\d,]*\\s*(?:daily|per\\s*day)"),
                r("part[\\s-]*time\\s*job\\s*(?:opportunity|opening)"),
                r("task[\\s-]*based\\s*(?:job|income|earning)"),
                r("no\\s*investment\\s*(?:job|earning)"),
                r("ghar\\s*baithe\\s*kamao")
            ),
            explanation =
                "The message advertises a work-from-home / task-based job with implausible daily " +
                "earnings. These schemes typically require an upfront 'registration' or " +
                "'task-unlocking' payment and never pay out as advertised."
        ),

        // SEXTORTION: a claimed compromising photo/video or screen recording, paired with a
        // threat to share it onward to contacts, family, or friends.
        ScamCategory.SEXTORTION to CategoryConfig(
            patterns = listOf(
                r("i\\s*have\\s*your\\s*(?:video|photo|pics?|nudes?)"),
                r("screen\\s*record(?:ed|ing)?\\s*(?:your|the)?\\s*(?:call|video)?"),
                r("recorded\\s*(?:your|the)\\s*(?:video\\s*)?call"),
                r("send\\s*(?:this|it)\\s*to\\s*(?:all\\s*)?your\\s*contacts"),
                r("share\\s*(?:it|this)\\s*with\\s*your\\s*(?:contacts|friends|family)"),
                r("your\\s*friends?\\s*list"),
                r("your\\s*family\\s*will\\s*see"),
                r("(?:nude|naked|objectionable|private|obscene|vulgar)\\s*(?:photo|video|pic|picture)s?"),
                r("viral\\s*(?:kar\\s*dunga|kar\\s*doonga|kar\\s*denge)"),
                r("nangi\\s*(?:tasveer|photo|video)"),
                r("video\\s*viral\\s*kar\\s*dunga"),
                r("sabko\\s*bhej\\s*(?:dunga|doonga|denge)"),
                // Gujarati transliteration: "your video is with me"
                r("tamar[uo]\\s*video\\s*mar[au]\\s*pase\\s*(?:chhe|che)"),
                // Hindi-script (Devanagari) equivalents of the phrases above
                r("\u0928\u094d\u092f\u0942\u0921\\s*\u0935\u0940\u0921\u093f\u092f\u094b"),
                r("\u0928\u0902\u0917\u0940\\s*(?:\u0935\u0940\u0921\u093f\u092f\u094b|\u0924\u0938\u094d\u0935\u0940\u0930|\u092b\u094b\u091f\u094b)"),
                r("\u0928\u093f\u091c\u0940\\s*(?:\u0935\u0940\u0921\u093f\u092f\u094b|\u0924\u0938\u094d\u0935\u0940\u0930|\u092b\u094b\u091f\u094b)"),
                r("\u0935\u0940\u0921\u093f\u092f\u094b\\s*\u0935\u093e\u092f\u0930\u0932\\s*\u0915\u0930\\s*\u0926\u0942\u0902\u0917\u093e"),
                r("\u0938\u092c\u0915\u094b\\s*(?:\u092d\u0947\u091c|\u0926\u093f\u0916\u093e)\\s*\u0926\u0942\u0902\u0917\u093e")
            ),
            explanation =
                "The message claims to possess a compromising photo, video, or screen recording " +
                "(often from a video call) and threatens to distribute it to contacts, family, or " +
                "friends unless the recipient pays or complies. This is a well-documented " +
                "sextortion script \u2014 no legitimate bank, government office, or real acquaintance " +
                "ever demands payment to withhold private material, and it arrives equally often " +
                "over SMS as over chat apps."
        ),

        // BLACKMAIL_THREAT: a demand for money or compliance paired with an explicit threat
        // and/or deadline.
        ScamCategory.BLACKMAIL_THREAT to CategoryConfig(
            patterns = listOf(
                r("send\\s*money\\s*or"),
                r("pay\\s*(?:up\\s*)?(?:now\\s*)?or"),
                r("i\\s*will\\s*post\\s*(?:this|it)"),
                r("will\\s*leak\\s*(?:this|it|everything|your)"),
                r("will\\s*expose\\s*you"),
                r("everyone\\s*will\\s*know"),
                r("share\\s*(?:this\\s*)?online"),
                r("last\\s*chance\\s*to\\s*pay"),
                r("pay\\s*within\\s*\\d+\\s*(?:hours?|minutes?|hrs?)"),
                r("warna\\s*(?:sab\\s*ko\\s*)?bhej\\s*dunga"),
                r("nahi\\s*to\\s*sabko\\s*dikha\\s*dunga"),
                r("paisa\\s*do\\s*warna"),
                r("पैसे\\s*दो\\s*वरना"),
                r("नहीं\\s*तो\\s*सबको\\s*(?:भेज|दिखा)\\s*दूंगा"),
                r("वरना\\s*सबको")
            ),
            explanation =
                "The message pairs a demand for money or compliance with an explicit threat and a " +
                "deadline ('or I will...'). This pressure-plus-threat structure is the core " +
                "mechanic of an extortion attempt, whether or not sextortion-specific wording is " +
                "also present — and whether it arrives by SMS or chat."
        ),

        // Evidentiary-only: never flags a message by itself (see the init check).
        ScamCategory.JOB_OFFER_LANGUAGE to CategoryConfig(
            patterns = listOf(
                r("work\\s*at\\s*home"),
                r("work\\s*from\\s*home"),
                r("part[\\s-]*time\\s*job\\b"),
                r("online\\s*job\\b"),
                r("daily\\s*earning"),
                r("earn\\s*daily"),
                r("no\\s*experience\\s*needed"),
                r("new\\s*ventures"),
                r("\\bhiring\\b")
            ),
            explanation =
                "The message uses work-from-home / part-time job-offer language. Evidentiary " +
                "only — this phrasing alone is common in genuine job posts too, so it never flags " +
                "a message by itself; see JOB_SCAM_WHATSAPP_REDIRECT."
        ),

        // Evidentiary-only: never flags a message by itself (see the init check).
        ScamCategory.SALARY_BAIT to CategoryConfig(
            patterns = listOf(
                r("salary\\s*(?:rs\\.?|inr|₹)\\s*\\d[\\d,]*"),
                r("salary\\s*\\d[\\d,]*"),
                r("earn\\s*up\\s*to"),
                r("earn\\s*upto"),
                r("per\\s*day"),
                r("monthly\\s*income")
            ),
            explanation =
                "The message dangles a specific salary or per-day/monthly earning figure. " +
                "Evidentiary only — a bare salary figure is routine (job posts, a friend " +
                "mentioning their own pay), so it never flags a message by itself; see " +
                "JOB_SCAM_WHATSAPP_REDIRECT."
        ),

        ScamCategory.WHATSAPP_CONTACT_SHIFT to CategoryConfig(
            patterns = listOf(
                r("wa\\.me/"),
                r("whatsapp\\s*me\\b"),
                r("wa\\.link"),
                r("chat\\.whatsapp\\.com")
            ),
            explanation =
                "The message pushes the recipient to continue contact on WhatsApp via a " +
                "wa.me/wa.link deep link or an explicit 'WhatsApp me' instruction, rather than a " +
                "verifiable company channel. Routine between people who already know each other " +
                "— SECONDARY on its own, but a strong signal combined with a job/salary pitch."
        ),

        // No patterns of its own; its matches are computed in detect().
        ScamCategory.JOB_SCAM_WHATSAPP_REDIRECT to CategoryConfig(
            patterns = emptyList(),
            explanation =
                "The message combines work-from-home/job-offer or salary-dangle language with an " +
                "instruction to move the conversation to WhatsApp (wa.me/wa.link/'WhatsApp me') " +
                "instead of a verifiable company channel. A genuine recruiter names a company, " +
                "role, and official domain/email and does not need to redirect an unsolicited job " +
                "pitch to a personal WhatsApp number — this pivot is the hallmark of a " +
                "task/job-scam recruitment script. (Computed from JOB_OFFER_LANGUAGE/SALARY_BAIT + " +
                "WHATSAPP_CONTACT_SHIFT — see detect().)"
        ),

        // Raw number matches; filtered by country code, currency mention and co-occurrence in detect().
        ScamCategory.FOREIGN_NUMBER_INDIA_OFFER to CategoryConfig(
            patterns = listOf(
                r("wa\\.me/\\+?\\d{9,15}"),
                r("(?<!\\d)\\+\\d{9,15}(?!\\d)")
            ),
            explanation =
                "The message quotes a WhatsApp/contact number with a country code other than " +
                "India's +91 while pitching an offer in Indian currency (Rs/INR/₹), AND co-occurs " +
                "with an unsolicited job/salary/WhatsApp-redirect signal in the same message. A " +
                "genuine India-facing job or business offer has no legitimate reason to route " +
                "contact through a foreign number — but a foreign number plus a rupee amount alone " +
                "is common and legitimate (e.g. a relative abroad), so this only fires as an " +
                "amplifier alongside an actual solicitation signal, never standalone. (Filtered by " +
                "country code + currency mention + co-occurrence — see detect().)"
        )
    )

    /**
     * "rs" must start a word and be followed, after an optional dot, by whitespace, a digit or the
     * end of input. So "Rs.500" and "Rs 500" match, while "hours" does not (no word boundary
     * before the r), and neither does "rsvp" (a letter follows). "inr" must be a whole word; ₹
     * matches anywhere.
     */
    private val INDIAN_CURRENCY = Regex("(?i)\\brs\\.?(?=[\\s\\d]|\$)|\\binr\\b|₹")

    /**
     * Computed once per detect call; a single hit such as "order" or "refund" anywhere in the text
     * empties SALARY_BAIT and blocks both composite categories.
     */
    private fun isTransactionalContext(text: String): Boolean =
        TRANSACTIONAL_CONTEXT_RE.containsMatchIn(text)

    /**
     * The pattern has no word boundaries, so "otp", "code" or "pin" inside a longer word, such as
     * "pin" in "shopping", also counts as a code mention.
     */
    private fun hasCodeMention(text: String): Boolean =
        CODE_MENTION_RE.containsMatchIn(text)

    /** Runs every category against [text] and returns one result per category, in map order. */
    fun detect(text: String): List<SmsCategoryResult> {
        // Empty or whitespace-only text still yields one unmatched entry per category, with its
        // explanation, so callers always get a complete list in map order.
        if (text.isBlank()) {
            return categories.map { (category, config) ->
                SmsCategoryResult(category, false, emptyList(), config.explanation)
            }
        }

        // Shared by the SALARY_BAIT suppression in the first pass and by both composite categories
        // in the second.
        val transactionalContext = isTransactionalContext(text)

        // First pass: raw matches for every category. JOB_SCAM_WHATSAPP_REDIRECT has no patterns,
        // so its raw list is always empty; the second pass fills it.
        val rawMatches: Map<ScamCategory, List<SmsPatternMatch>> = categories.mapValues { (category, config) ->
            if (category == ScamCategory.SALARY_BAIT && transactionalContext) {
                // Example: "salary 50,000 has been credited to your account" hits "has been
                // credited", so "salary 50,000" is not reported and cannot feed either composite.
                emptyList()
            } else {
                // Matches are not de-duplicated: "share your OTP" is found both by the first OTP
                // pattern and by the generic imperative, giving two entries with the same span.
                val matches = mutableListOf<SmsPatternMatch>()
                // Start of the earliest negated OTP request, or Int.MAX_VALUE when there is none.
                var firstNegatedStart = Int.MAX_VALUE
                // Patterns run in list order. findAll returns non-overlapping matches within one
                // pattern only, so different patterns may report overlapping spans.
                for (pattern in config.patterns) {
                    for (result in pattern.findAll(text)) {
                        // Negation applies only to OTP_REQUEST. A negated OTP match is never
                        // reported, whichever pattern produced it.
                        if (category == ScamCategory.OTP_REQUEST && isNegated(text, result.range.first)) {
                            // Example: in "Never share your OTP" the match starts at 6, the
                            // lookback window is "Never ", and 6 becomes the cutoff for the
                            // redirect phrases below.
                            firstNegatedStart = minOf(firstNegatedStart, result.range.first)
                            // The match is dropped, but its start has already been recorded as a
                            // possible cutoff.
                            continue
                        }
                        // The end index is exclusive: a match covering indices 0 through 13 is
                        // stored with end 14, so substring(start, end) returns the phrase.
                        matches.add(SmsPatternMatch(result.value, result.range.first, result.range.last + 1))
                    }
                }
                // The extra patterns run only when the text mentions a code. They obey the same
                // negation rule as the main patterns, and are also dropped when a negated OTP
                // request comes before them.
                if (category == ScamCategory.OTP_REQUEST && hasCodeMention(text)) {
                    // These phrases carry no code noun themselves and rely on the code mention
                    // found anywhere in the text. Example: "OTP is 4821, share it with our
                    // executive" has no main-pattern hit, yet "share it with" and "our executive"
                    // are both added.
                    for (pattern in GENERIC_OTP_REDIRECT_RE) {
                        // Each phrase is searched across the whole text, not only near the code
                        // mention.
                        for (result in pattern.findAll(text)) {
                            // Example: "Never share your OTP; our executive will call" sets the
                            // cutoff to 6, so "our executive", which starts later, is dropped even
                            // though nothing negates it directly.
                            if (!isNegated(text, result.range.first) && result.range.first < firstNegatedStart) {
                                // Stored with the same exclusive end as the main matches, so both
                                // kinds sort and slice alike.
                                matches.add(SmsPatternMatch(result.value, result.range.first, result.range.last + 1))
                            }
                        }
                    }
                }
                // sortedBy is stable, so matches with the same start keep pattern order, main
                // patterns before redirect phrases.
                matches.sortedBy { it.start }
            }
        }

        // A missing key and an empty list both count as "not matched"; only the composite branches
        // below use this helper.
        fun rawMatchedOf(category: ScamCategory): Boolean = rawMatches[category].orEmpty().isNotEmpty()

        // Second pass. Every raw list is complete by now, so a composite can read categories
        // declared after it without depending on map order.
        return categories.map { (category, config) ->
            val matches: List<SmsPatternMatch> = when (category) {
                // The reported spans are the contributing evidentiary and WhatsApp matches, merged
                // and sorted, so the composite highlights the job or salary wording and the
                // redirect together.
                ScamCategory.JOB_SCAM_WHATSAPP_REDIRECT -> {
                    // Either evidentiary category is enough. SALARY_BAIT is already empty in
                    // transactional messages, so there only job-offer wording can satisfy this.
                    val hasJobOrSalary = rawMatchedOf(ScamCategory.JOB_OFFER_LANGUAGE) ||
                        rawMatchedOf(ScamCategory.SALARY_BAIT)
                    // Any of the WhatsApp link or "WhatsApp me" patterns.
                    val hasWhatsAppShift = rawMatchedOf(ScamCategory.WHATSAPP_CONTACT_SHIFT)
                    // Example: "Part time job, earn up to Rs 3000 per day, WhatsApp me" has no
                    // transactional marker and matches "Part time job", "earn up to", "per day"
                    // and "WhatsApp me", giving four sorted spans.
                    if (hasJobOrSalary && hasWhatsAppShift && !transactionalContext) {
                        (rawMatches[ScamCategory.JOB_OFFER_LANGUAGE].orEmpty() +
                            rawMatches[ScamCategory.SALARY_BAIT].orEmpty() +
                            rawMatches[ScamCategory.WHATSAPP_CONTACT_SHIFT].orEmpty())
                            .sortedBy { it.start }
                    } else {
                        // Job wording alone, a WhatsApp link alone, or both in a transactional
                        // message yields no match for this composite.
                        emptyList()
                    }
                }
                // A foreign number alone never flags. It needs a rupee mention, a solicitation
                // signal and a non-transactional text; only then are its raw number matches
                // filtered by country code.
                ScamCategory.FOREIGN_NUMBER_INDIA_OFFER -> {
                    // Uses the raw inputs of JOB_SCAM_WHATSAPP_REDIRECT rather than that
                    // composite, so job wording or a WhatsApp redirect on its own is enough
                    // solicitation here.
                    val hasSolicitation = rawMatchedOf(ScamCategory.JOB_OFFER_LANGUAGE) ||
                        rawMatchedOf(ScamCategory.SALARY_BAIT) ||
                        rawMatchedOf(ScamCategory.WHATSAPP_CONTACT_SHIFT)
                    // The currency check uses INDIAN_CURRENCY on the whole text, not near the
                    // number. Example: "Hiring, Rs 500 per task, WhatsApp me" followed by +1 and
                    // ten digits passes all three conditions.
                    if (hasIndianCurrencyMention(text) && hasSolicitation && !transactionalContext) {
                        // A wa.me link with a plus sign can match both number patterns, so one
                        // number may appear twice with overlapping spans. Digits separated by
                        // spaces are not matched at all, because both patterns need a contiguous
                        // run.
                        rawMatches[category].orEmpty().filter { isForeignCountryCodeDigits(it.phrase) }
                    } else {
                        // Without the surrounding conditions, even clearly foreign numbers are
                        // discarded.
                        emptyList()
                    }
                }
                else -> rawMatches[category].orEmpty()
            }
            // A category is matched exactly when its final list is non-empty. The explanation is
            // attached either way.
            SmsCategoryResult(category, matches.isNotEmpty(), matches, config.explanation)
        }
    }

    /** Checks the 18 characters before [matchStart] for a negation ("never", "do not", ...). */
    private fun isNegated(text: String, matchStart: Int): Boolean {
        // The window start is clamped at 0, so a match near the start of the text gets a shorter
        // window. A match at index 0 gets an empty window and is never negated.
        val window = text.substring((matchStart - NEGATION_LOOKBACK_CHARS).coerceAtLeast(0), matchStart)
        // The negator must end the window, with only whitespace after it. So "do not share the
        // OTP" is negated, but "do not ever share the OTP" is not, because "ever" sits between the
        // negator and the match.
        return NEGATION_WINDOW.containsMatchIn(window)
    }

    /**
     * Feeds only the FOREIGN_NUMBER_INDIA_OFFER condition.
     */
    private fun hasIndianCurrencyMention(text: String): Boolean =
        INDIAN_CURRENCY.containsMatchIn(text)

    /** True for numbers of 11+ digits that are not an Indian (+91, 12-digit) number. */
    private fun isForeignCountryCodeDigits(phrase: String): Boolean {
        // Only digits are kept, so "wa.me/+" and the plus sign drop out and a link and a bare
        // number yield the same digit string.
        val digits = phrase.filter { it.isDigit() }
        // The patterns accept 9 to 15 digits, but 9- and 10-digit runs never count as foreign
        // here.
        if (digits.length < 11) return false
        // An 11-digit run starting with 1 gives true. A 12-digit run starting with 91 gives false.
        // A run starting with 91 of any other length (11, 13 and so on) gives true.
        return !digits.startsWith("91") || digits.length != 12
    }
}


// Buckets used by the flagging logic.
val PRIMARY_CATEGORIES: Set<ScamCategory> = setOf(
    ScamCategory.OTP_REQUEST,
    ScamCategory.AUTHORITY_IMPERSONATION,
    ScamCategory.LOTTERY_PRIZE,
    ScamCategory.FAKE_KYC,
    ScamCategory.LOAN_TRAP,
    ScamCategory.COURIER_PARCEL,
    ScamCategory.REFUND_BAIT,
    ScamCategory.JOB_SCAM,
    ScamCategory.SEXTORTION,
    ScamCategory.BLACKMAIL_THREAT,
    ScamCategory.JOB_SCAM_WHATSAPP_REDIRECT,
    ScamCategory.FOREIGN_NUMBER_INDIA_OFFER
)

/**
 * The SmsPatterns init check reads this set together with PRIMARY_CATEGORIES. The two sets share
 * no category, and JOB_OFFER_LANGUAGE and SALARY_BAIT are in neither.
 */
val SECONDARY_CATEGORIES: Set<ScamCategory> = setOf(
    ScamCategory.PAYMENT_DEMAND,
    ScamCategory.URGENCY_THREAT,
    ScamCategory.WHATSAPP_CONTACT_SHIFT
)

// Negators that, when they end the text just before a matched phrase,
// mark that phrase as negated.
private val NEGATION_WINDOW = Regex(
    """(?:not|never|don'?t|do\s*not|n't|mat)\s*$""",
    RegexOption.IGNORE_CASE
)
/**
 * With 18 characters, a phrase like "please do not " fits whole in the window. Because
 * NEGATION_WINDOW is anchored at the window's end, a longer window would not catch negators
 * farther back.
 */
private const val NEGATION_LOOKBACK_CHARS = 18

// Markers of ordinary transactional messages.
private val TRANSACTIONAL_CONTEXT_RE = Regex(
    """has\s*been\s*credited|credited\s*to\s*your\s*account""" +
        """|debited\s*from|a/c\s*ending|account\s*ending|available\s*balance""" +
        """|\btxn\b|\btransaction\b|\border\b|out\s*for\s*delivery|\bdelivered\b""" +
        """|\binvoice\b|\breceipt\b|\bstatement\b|\bemi\b|\brefund\b""",
    RegexOption.IGNORE_CASE
)

// Synonyms accepted as a code mention.
private const val CODE_SYNONYM_FRAGMENT = """(?:otp|code|pin|verification\s*code)"""

// Code-mention anchor: otp, code, pin or verification code.
private val CODE_MENTION_RE = Regex(
    """(?:otp|code|pin|verification\s*code)""",
    RegexOption.IGNORE_CASE
)

// Phrases that redirect a code to a third party.
private val GENERIC_OTP_REDIRECT_RE: List<Regex> = listOf(
    Regex("""share\s*it\s*with""", RegexOption.IGNORE_CASE),
    Regex("""our\s*executive""", RegexOption.IGNORE_CASE),
    Regex("""our\s*representative""", RegexOption.IGNORE_CASE),
    Regex("""customer\s*care\s*executive""", RegexOption.IGNORE_CASE)
)
