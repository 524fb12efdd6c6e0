/*
 * Scans chat text against fixed, case-insensitive regex lists, one list per scam category, and
 * reports a result for every category. The category table is built once when the object
 * initialises. detect is the only public entry and changes no shared state, so calls need no
 * ordering. For each category, detect runs each pattern with findAll and turns the hits into
 * ChatPatternMatch spans ordered by start. It wraps these with that category's explanation and
 * genuine-situation contrast.
 */
package ai.garmerix.guardian.chatguard

/**
 * Case-insensitive regex detection for the chat scam categories (impersonation,
 * investment scams, job/task scams, and romance scams). Each category carries an
 * explanation and a contrast describing how the genuine situation would look.
 */
object ChatPatterns {

    /**
     * Every pattern goes through this helper, so all categories match regardless of letter case;
     * "Guaranteed Returns" hits the same pattern as "guaranteed returns".
     */
    private fun r(pattern: String): Regex =
        Regex(pattern, RegexOption.IGNORE_CASE)

    /**
     * buildMap keeps insertion order, so detect returns results in the order the categories are
     * put here. Patterns use \s* rather than \s+, so run-together text such as "thisisyourson"
     * still matches.
     */
    private val categories: Map<ChatScamCategory, ChatCategoryConfig> = buildMap {
        put(
            ChatScamCategory.IMPERSONATION,
            ChatCategoryConfig(
                patterns = listOf(
                    r("this\\s*is\\s*your\\s*son"),
                    r("this\\s*is\\s*your\\s*daughter"),
                    r("it'?s\\s*me,?\\s*(?:your\\s*)?(?:son|daughter|beta|beti)"),
                    r("i\\s*lost\\s*my\\s*(?:phone|number)"),
                    r("(?:this\\s*is\\s*|save\\s*)?my\\s*new\\s*number"),
                    r("save\\s*this\\s*(?:new\\s*)?number"),
                    r("phone\\s*(?:kho\\s*gaya|toot\\s*gaya|chori\\s*ho\\s*gaya)"),
                    r("beta\\s*bol\\s*raha\\s*hoon"),
                    r("beti\\s*bol\\s*rahi\\s*hoon"),
                    r("naya\\s*number\\s*save\\s*kar\\s*lo"),
                    r("mera\\s*phone\\s*kharab\\s*ho\\s*gaya"),
                ),
                explanation = "The message opens by claiming to be a known family member (typically " +
                    "'your son'/'your daughter') messaging from a new, unrecognised number because " +
                    "their old phone was lost, broken, or stolen. This is a classic known-person-in-" +
                    "distress opener used to establish false trust before a money request follows.",
                genuineContrast = "A real family member who has genuinely changed numbers is verifiable " +
                    "in seconds by a phone call to their known number, or by asking a personal " +
                    "question only they could answer. A scammer using this opener will always resist " +
                    "or deflect a request to voice-call the old number.",
            ),
        )

        // Amount wording here needs a currency marker right after "minimum investment": "minimum
        // investment of Rs. 500" matches, but "minimum investment 500" does not.
        put(
            ChatScamCategory.INVESTMENT_SCAM,
            ChatCategoryConfig(
                patterns = listOf(
                    r("guaranteed\\s*(?:return|profit)s?"),
                    r("double\\s*your\\s*(?:money|investment|capital)"),
                    r("crypto\\s*doubl(?:ing|e)"),
                    r("join\\s*(?:our|the)\\s*(?:trading|investment|vip)\\s*group"),
                    r("sure[\\s-]*shot\\s*profit"),
                    r("daily\\s*profit\\s*guarantee(?:d)?"),
                    r("risk[\\s-]*free\\s*(?:trading|investment)"),
                    r("minimum\\s*investment\\s*(?:of\\s*)?(?:rs\\.?|inr|₹)"),
                    r("expert\\s*trading\\s*signals?"),
                    r("paisa\\s*double\\s*(?:ho\\s*jayega|karo)"),
                ),
                explanation = "The message promises guaranteed or doubled returns, invites the recipient " +
                    "into a trading/investment group, or advertises 'risk-free' crypto or stock returns. " +
                    "No legitimate investment can guarantee a return, let alone a doubled one — this is " +
                    "the defining feature of a Ponzi-style investment scam.",
                genuineContrast = "Every legitimate investment (mutual fund, stock, even a bank fixed " +
                    "deposit) carries disclosed risk and is offered through a SEBI/RBI-regulated entity " +
                    "with verifiable registration — never through an unsolicited chat message or a " +
                    "private trading group promising guaranteed daily profit.",
            ),
        )

        // Several patterns here can hit the same message, for example "complete tasks and earn"
        // and "task based job" in one text. Each hit becomes its own match.
        put(
            ChatScamCategory.JOB_TASK_SCAM,
            ChatCategoryConfig(
                patterns = listOf(
                    r("complete\\s*(?:the\\s*)?tasks?\\s*and\\s*earn"),
                    r("task\\s*(?:based\\s*)?(?:job|income|earning)s?"),
                    r("join\\s*(?:our|the)\\s*(?:telegram\\s*)?(?:channel|group)\\s*for\\s*(?:part[\\s-]*time\\s*)?(?:job|work)"),
                    r("prepaid\\s*(?:recharge|deposit)\\s*to\\s*unlock"),
                    r("complete\\s*(?:all\\s*)?tasks?\\s*(?:to|before\\s*you\\s*can)\\s*withdraw"),
                    r("withdraw\\s*(?:only\\s*)?after\\s*completing\\s*(?:all\\s*)?tasks?"),
                    r("like\\s*and\\s*subscribe\\s*(?:to\\s*)?earn"),
                    r("rate\\s*(?:this\\s*)?(?:product|hotel|app)\\s*(?:and\\s*)?earn\\s*commission"),
                    r("task\\s*1\\s*(?:is\\s*)?completed"),
                    r("recharge\\s*karke\\s*task\\s*unlock\\s*karo"),
                ),
                explanation = "The message advertises paid 'tasks' (rating, liking, subscribing, product " +
                    "reviews) via a Telegram channel or group, and requires a prepaid recharge or deposit " +
                    "before the recipient can 'unlock' further tasks or withdraw earnings. This is the " +
                    "task/commission-fraud script — early small payouts are used to build trust before " +
                    "a much larger 'unlock' deposit is demanded and the operator disappears.",
                genuineContrast = "A real job or gig platform pays the worker for completed work — it " +
                    "never asks the worker to pay a deposit, recharge, or fee before they can withdraw " +
                    "money they supposedly already earned.",
            ),
        )

        // Because `.` does not cross line breaks by default, the affection and the money ask in
        // the bounded-gap patterns must sit on one line. In "i love you" followed by "send money",
        // the gap can be at most 60 characters.
        put(
            ChatScamCategory.ROMANCE_SCAM,
            ChatCategoryConfig(
                patterns = listOf(
                    r("stuck\\s*at\\s*(?:the\\s*)?airport"),
                    r("customs\\s*(?:officer\\s*)?(?:needs?|is\\s*asking\\s*for)\\s*(?:a\\s*)?fee"),
                    r("gift\\s*(?:is\\s*)?(?:stuck|held)\\s*(?:in\\s*)?customs"),
                    r("my\\s*card\\s*(?:is\\s*)?not\\s*working\\s*here"),
                    r("medical\\s*emergency,?\\s*(?:i\\s*)?need\\s*money\\s*urgently"),
                    r("i\\s*(?:really\\s*)?love\\s*you.{0,60}(?:send|transfer|need)\\s*(?:me\\s*)?(?:some\\s*)?money"),
                    r("can'?t\\s*(?:access|withdraw)\\s*my\\s*(?:funds|money)\\s*(?:here|abroad)"),
                    r("(?:oil\\s*rig|army\\s*base|peacekeeping\\s*mission).{0,40}(?:send|need)\\s*money"),
                ),
                explanation = "The message combines an expressed emotional/romantic bond (or a long-distance/" +
                    "overseas persona — oil rig worker, deployed soldier, stranded traveller) with a sudden " +
                    "emergency that only money can resolve (customs fee, medical bill, inaccessible funds). " +
                    "This is the standard romance-scam escalation from affection to a financial ask.",
                genuineContrast = "A genuine partner or friend abroad does not route emergency funds " +
                    "through someone they have never met in person, and a real customs/gift-release fee " +
                    "is paid to a verifiable government portal — never wired to a personal chat contact.",
            ),
        )
    }

    /**
     * Produces exactly one ChatCategoryResult per configured category, matched or not, so callers
     * always receive the explanation and contrast for all four categories.
     */
    fun detect(text: String): List<ChatCategoryResult> {
        // Blank or whitespace-only input skips all regex work but still yields one unmatched
        // result per category with an empty match list.
        if (text.isBlank()) {
            return categories.map { (category, config) ->
                ChatCategoryResult(category, false, emptyList(), config.explanation, config.genuineContrast)
            }
        }
        // Patterns are not deduplicated against each other, so two patterns that cover the same
        // text both contribute a match, and overlapping spans can appear.
        return categories.map { (category, config) ->
            val matches = buildList {
                for (pattern in config.patterns) {
                    // findAll returns non-overlapping hits of a single pattern scanning left to
                    // right, so a phrase repeated twice in the text yields two matches.
                    for (found in pattern.findAll(text)) {
                        // The end offset is exclusive: "double your money" found at index 4 has a
                        // range of 4..20, so start=4 and end=21, and text.substring(start, end)
                        // returns the phrase.
                        add(
                            ChatPatternMatch(
                                phrase = found.value,
                                start = found.range.first,
                                end = found.range.last + 1,
                            ),
                        )
                    }
                }
            }.let { if (it.size > 1) it.sortedBy { match -> match.start } else it }
            // The arguments are positional: the category, whether anything matched, the match
            // list, then the two fixed texts from the config.
            ChatCategoryResult(
                category,
                matches.isNotEmpty(),
                matches,
                config.explanation,
                config.genuineContrast,
            )
        }
    }
}
