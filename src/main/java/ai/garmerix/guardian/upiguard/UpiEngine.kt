package ai.garmerix.guardian.upiguard

/**
 * 🛡️ UpiEngine — on-device structural risk check for UPI VPAs.
 *
 * Scores a VPA (plus optional amount, payee name, merchant category and
 * signed flag) as a pure function with no side-effects, and returns a
 * risk level, a 0–100 score and the reasons behind it, most severe first.
 */
object UpiEngine {

    enum class RiskLevel { SAFE, SUSPICIOUS, HIGH_RISK, FRAUD }

    data class Verdict(
        val riskLevel: RiskLevel,
        val riskScore: Int,
        val reasons: List<String>,
    )

    // Bank/PSP handles Garmerix recognises. A VPA whose @handle is not in this
    // set is a weak signal on its own.
    private val KNOWN_BANK_HANDLES = setOf(
        "ybl","ibl","axl","yespay","upi","paytm","ptyes","ptsbi","ptaxis","pthdfc",
        "apl","rapl","yapl","amazonpay","phonepe","gpay","freecharge","fifederal",
        "superyes","ikwik","naviaxis","jupiteraxis","pz","payzapp",
        "oksbi","okaxis","okicici","okhdfcbank",
        "waaxis","waicici","wahdfcbank","wasbi",
        "sbi","hdfcbank","icici","axisb","axisbank",
        "kotak","kmbl","kaypay",
        "idfc","idfcbank","idfcfirst",
        "indus","induspay","indusind",
        "rbl","federal","fbl","yesbank","yesbankltd","kbl",
        "barodampay","barodapay","allbank","aubank","cnrb","cbin","uboi","boi",
        "iob","indianbank","dbs","sib","csbpay","csbbank","dcb","bandhan","hsbc","scb","citi",
        "mahb","ucobank","idbi","psb","kvb","tmb","jkb","dlb","pnb",
        "airtel","mairtel","apb","jio","abfspay",
        "yescred","fkaxis","yesg","goaxb",
        "niyoicici","pingpay","shriramhdfcbank","sliceaxis",
        "tapicici","timecosmos","abcdicici","yesfam","yespop","freoicici","seyes","bpunity",
        "kphdfc","oneyes","axb","hfaxis",
    )

    // Consumer-facing PSP handles. A genuine authority (SBI/RBI/IncomeTax)
    // never collects on a personal-consumer PSP handle.
    private val CONSUMER_PSP_HANDLES = setOf(
        "ybl","ibl","axl","paytm","ptyes","ptsbi","ptaxis","pthdfc",
        "oksbi","okaxis","okicici","okhdfcbank",
        "apl","rapl","yapl",
        "upi",  // npci's own handle
        "gpay", "phonepe", "freecharge",
    )

    // Fraud-bait patterns in the local part of a VPA.
    private val FRAUD_VPA_PATTERNS = listOf(
        Regex("""cashback.*reward""", RegexOption.IGNORE_CASE),
        Regex("""refund.*pending""", RegexOption.IGNORE_CASE),
        Regex("""payment.*help""", RegexOption.IGNORE_CASE),
        Regex("""kyc.*update""", RegexOption.IGNORE_CASE),
        Regex("""verify.*account""", RegexOption.IGNORE_CASE),
        Regex("""prize.*claim""", RegexOption.IGNORE_CASE),
        Regex("""reward.*redeem""", RegexOption.IGNORE_CASE),
    )

    // Moderate scam tokens, skipped when a benign-service word is present.
    private val MODERATE_FRAUD_TOKENS = listOf("kyc", "refund", "verify", "otp", "prize", "lottery", "penalty")
    private val MODERATE_FRAUD_EXCLUDE = listOf("care", "support", "service", "helpdesk", "billpay")

    // Authority names a payee name may claim (word-bounded).
    private val AUTHORITY_LEXICON =
        Regex("""\b(sbi|hdfc|icici|axis|pnb|kotak|income ?tax|gst|govt|police|court|pm ?cares|npci|rbi|refund)\b""", RegexOption.IGNORE_CASE)

    // Brand → official-handle map. Brands with an empty set have no official
    // handle, so any VPA using them in its name is flagged.
    private val BRAND_TOKENS = listOf("sbi", "hdfc", "icici", "axis", "amazon", "incometax", "gst", "npci")
    /**
     * Every entry of BRAND_TOKENS needs a key here, because a missing key is treated as having no
     * official handle.
     */
    private val BRAND_OFFICIAL_HANDLES = mapOf(
        "sbi" to setOf("sbi", "oksbi"),
        "hdfc" to setOf("hdfcbank", "pthdfc", "okhdfcbank"),
        "icici" to setOf("icici", "okicici"),
        "axis" to setOf("axisbank", "axisb", "axl", "okaxis", "waaxis"),
        "amazon" to setOf("amazonpay", "apl", "rapl", "yapl"),
        "incometax" to emptySet<String>(),
        "gst" to emptySet<String>(),
        "npci" to setOf("upi"),
    )

    // Letter/digit look-alike substitutions of known handles (genuine to look-alike).
    private val LOOKALIKE_PAIRS: List<Pair<String, String>> =
        listOf("ybl" to "yb1", "oksbi" to "okzbi", "paytm" to "paytrn", "gpay" to "gpay1")

    // Levenshtein-≤1 near-miss check against the known handles.
    private fun editDistanceAtMost1(a: String, b: String): Boolean {
        if (a == b) return true
        val la = a.length; val lb = b.length
        if (kotlin.math.abs(la - lb) > 1) return false
        var i = 0; var j = 0; var diff = 0
        while (i < la && j < lb) {
            if (a[i] != b[j]) {
                diff++
                if (diff > 1) return false
                // On a mismatch, unequal lengths skip a character of the longer string, treating
                // it as an insertion or deletion. Equal lengths step both, treating it as a
                // substitution. A second mismatch returns false.
                if (la > lb) i++ else if (lb > la) j++ else { i++; j++ }
            } else { i++; j++ }
        }
        return true
    }

    private fun nearMissBrand(handle: String): String? {
        // Handles under four characters never count as near misses, including the empty handle of
        // a VPA with no '@'.
        if (handle.length < 4) return null
        for (kb in KNOWN_BANK_HANDLES) {
            // Only known handles of five or more characters that share the first letter are
            // compared. setOf keeps listing order, so the first such handle in KNOWN_BANK_HANDLES
            // is reported. For "paytn" that is "paytm".
            if (kb.length >= 5 && kb[0] == handle[0] && editDistanceAtMost1(handle, kb)) return kb
        }
        return null
    }

    // Risk bands: score ≤20 SAFE, ≤45 SUSPICIOUS, ≤70 HIGH_RISK, else FRAUD.
    fun riskLevelFromScore(score: Int): RiskLevel = when {
        // Boundaries are inclusive, so 20 is SAFE and 21 is SUSPICIOUS. An unknown handle alone
        // (15) stays SAFE; adding a high amount (40) makes it SUSPICIOUS.
        score <= 20 -> RiskLevel.SAFE
        score <= 45 -> RiskLevel.SUSPICIOUS
        score <= 70 -> RiskLevel.HIGH_RISK
        else        -> RiskLevel.FRAUD
    }

    /**
     * Evaluates a VPA using structural signals only: handle, local part,
     * amount, payee name, merchant category and signed flag.
     */
    fun evaluate(
        vpa: String,
        amountRupees: Int? = null,
        payeeName: String? = null,
        merchantCategory: String? = null,
        signed: Boolean = false,
    ): Verdict {
        val reasons = mutableListOf<String>()
        var score = 0

        // Only the text before the first '@' and between the first and second '@' is read, so
        // "a@b@c" gives handle "b". Without an '@' the handle is empty and scores as unknown.
        val parts = vpa.split("@")
        val handle = parts.getOrNull(1)?.lowercase() ?: ""
        val local = parts.getOrNull(0)?.lowercase() ?: ""

        // Unknown/unverifiable handle (+15).
        if (!KNOWN_BANK_HANDLES.contains(handle)) {
            score += 15
            reasons += "Garmerix couldn't verify this bank/PSP handle ('$handle')."
        }

        // Fraud pattern match (+50).
        for (re in FRAUD_VPA_PATTERNS) {
            if (re.containsMatchIn(local)) {
                score += 50
                reasons += "This UPI ID matches a known fraud-bait pattern (e.g. \"cashback\", \"refund pending\", \"KYC update\")."
                // Only the first matching pattern scores, so several matching patterns still add
                // 50 once.
                break
            }
        }

        // Moderate token not in the exclude list (+20).
        val hasExclude = MODERATE_FRAUD_EXCLUDE.any { local.contains(it) }
        // A benign word anywhere in the local part, such as "refundcare", suppresses every
        // moderate token. The fraud patterns above still apply. "kycupdate@xyz" scores 15 + 50 +
        // 20 = 85, which is FRAUD.
        if (!hasExclude) {
            val tok = MODERATE_FRAUD_TOKENS.firstOrNull { local.contains(it) }
            if (tok != null) {
                score += 20
                reasons += "This UPI ID contains a word scammers use ('$tok'). Real refunds and KYC updates never happen through a UPI ID like this."
            }
        }

        // High amount (+25, strictly >10 000).
        if (amountRupees != null && amountRupees > 10_000) {
            score += 25
            reasons += "This is a high amount (over ₹10,000) — double-check the payee before sending."
        }

        // Look-alike spoof (+75).
        for ((genuine, lookalike) in LOOKALIKE_PAIRS) {
            if (handle == lookalike) {
                score += 75
                reasons += "VPA spoofing detected — '$lookalike' mimics '$genuine'."
            }
        }

        // Near-miss brand impersonation.
        if (!KNOWN_BANK_HANDLES.contains(handle)) {
            val nm = nearMissBrand(handle)
            if (nm != null) {
                // A digit in a near-miss handle counts as a spoof and is ranked with the
                // look-alikes; without one it adds a softer +20. This check and the look-alike
                // table can both fire for one handle: "okzbi" scores 15 + 75 + 20 = 110, clamped
                // to 100.
                if (HAS_DIGIT.containsMatchIn(handle)) {
                    score += 75
                    reasons += "VPA spoofing detected — handle '$handle' mimics '$nm'."
                } else {
                    score += 20
                    reasons += "Handle '$handle' closely resembles known handle '$nm' — verify before paying."
                }
            }
        }

        // Name-to-payee impersonation (+55). Fires when the payee name
        // carries an authority name but the money goes to a personal-consumer
        // PSP handle with no merchant category and no signature.
        if (payeeName != null &&
            AUTHORITY_LEXICON.containsMatchIn(payeeName) &&
            merchantCategory == null &&
            !signed &&
            CONSUMER_PSP_HANDLES.contains(handle)) {
            // CONSUMER_PSP_HANDLES lies within KNOWN_BANK_HANDLES, so this never stacks with the
            // unknown-handle penalty.
            score += 55
            reasons += "The name says '$payeeName' but the money goes to a personal UPI ID ($vpa). Banks and government offices NEVER collect on a personal UPI ID. Verify the ID, not the name, before paying."
        }

        // Brand impersonation in the local part (+55).
        val brandInLocal = matchBrandToken(local)
        // Only a signed payee that also has a merchant category is exempt; either one alone is
        // still flagged.
        val isSignedCorporate = signed && merchantCategory != null
        if (brandInLocal != null && !isSignedCorporate) {
            val official = BRAND_OFFICIAL_HANDLES[brandInLocal]
            // A brand with an empty set flags every handle, so "incometax@anything" always scores
            // here unless the payee is signed corporate.
            if (official == null || !official.contains(handle)) {
                score += 55
                reasons += "This UPI ID uses '$brandInLocal' in its name but is NOT $brandInLocal's official UPI handle. It looks official but isn't. Do not pay any 'fee', 'refund' or 'KYC charge' here."
            }
        }

        // Scores only ever add, so only the upper bound needs clamping.
        val clamped = score.coerceAtMost(100)
        // Reasons are ordered by severity (see reasonRank), stable within a tier.
        return Verdict(riskLevelFromScore(clamped), clamped, reasons.sortedBy { reasonRank(it) })
    }

    private val HAS_DIGIT = Regex("""\d""")

    // Word-boundary brand-token match.
    private fun matchBrandToken(local: String): String? {
        for (brand in BRAND_TOKENS) {
            // Only the character before the brand is checked, so "sbiofficial" and "my.sbi" match
            // but "mysbi" does not. The order of BRAND_TOKENS decides which brand is reported.
            if (Regex("""(^|[^a-zA-Z])$brand""", RegexOption.IGNORE_CASE).containsMatchIn(local)) return brand
        }
        return null
    }

    /**
     * Severity tier of a reason, lowest first:
     *   - look-alike / digit spoof tier 0,
     *   - brand impersonation and name-to-payee impersonation tier 1,
     *   - fraud pattern and moderate token tier 2,
     *   - near-miss tier 3,
     *   - high amount tier 4,
     *   - unknown handle tier 5.
     */
    private fun reasonRank(reason: String): Int = when {
        // Tiers are found by substrings of the reason texts in evaluate. A reworded reason that
        // loses its substring drops to the default tier 3. sortedBy is stable, so reasons in the
        // same tier keep their insertion order.
        reason.contains("mimics") -> 0
        reason.contains("official UPI handle") -> 1
        reason.contains("Banks and government offices NEVER") -> 1
        reason.contains("fraud-bait pattern") -> 2
        reason.contains("word scammers use") -> 2
        reason.contains("closely resembles") -> 3
        reason.contains("high amount") -> 4
        reason.contains("couldn't verify") -> 5
        else -> 3
    }
}
