/*
 * Maps each Technique to a TechniqueDefinition that carries a display name and a plain-language
 * explanation of the manipulation tactic. The map is built once, when the object is first
 * accessed, and it does not change afterwards. Callers read entries through definitionFor, which
 * expects every requested Technique to have an entry. Ten techniques are listed. Each definition's
 * id repeats its map key, so the key and the id have to be edited together.
 */
package ai.garmerix.guardian.callanalysis

/**
 * Plain-language, defensive explanations of each [Technique] — how these manipulation
 * tactics can operate on a call, written as teaching so a user grasps *why* a given
 * cue is suspicious. A fixed, reviewable table.
 */
object SocialEngineeringTechniques {

    /**
     * buildMap returns a read-only Map that iterates in insertion order, so walking definitions
     * yields entries in the order of these puts. A repeated key would quietly replace the earlier
     * definition, so each Technique should be put only once.
     */
    val definitions: Map<Technique, TechniqueDefinition> = buildMap {
        // Each explanation is one string joined with + across several lines. The trailing space
        // inside each literal keeps words apart after concatenation.
        put(Technique.AUTHORITY_IMPERSONATION, TechniqueDefinition(
            id = Technique.AUTHORITY_IMPERSONATION,
            displayName = "Authority impersonation",
            explanation =
                "The caller is claiming to represent the police, a government agency, a bank, " +
                    "or a telecom/courier operator to sound official. Genuine officials from these " +
                    "bodies do not open a cold call this way."
        ))
        put(Technique.FEAR_INDUCTION, TechniqueDefinition(
            id = Technique.FEAR_INDUCTION,
            displayName = "Fear induction",
            explanation =
                "The caller is threatening arrest, a legal case, or losing your account/connection " +
                    "to frighten you into complying without pausing to check the claim."
        ))
        put(Technique.URGENCY_TIME_PRESSURE, TechniqueDefinition(
            id = Technique.URGENCY_TIME_PRESSURE,
            displayName = "Urgency / time pressure",
            explanation =
                "The caller is pressuring you to act before you can pause to think or verify " +
                    "anything independently — a standard tactic to short-circuit judgement."
        ))
        put(Technique.ISOLATION, TechniqueDefinition(
            id = Technique.ISOLATION,
            displayName = "Isolation",
            explanation =
                "The caller is telling you to stay on the line alone and not involve family, " +
                    "friends, or anyone else — this stops you from getting a second opinion, which is " +
                    "the one thing that reliably breaks a live scam script."
        ))
        // The escaped quotes put literal quotation marks around the word verification in the shown
        // text.
        put(Technique.VERIFICATION_PRETEXT, TechniqueDefinition(
            id = Technique.VERIFICATION_PRETEXT,
            displayName = "Verification pretext",
            explanation =
                "The caller is framing an unusual request as routine identity or security " +
                    "\"verification\" — real verification never requires an OTP, PIN, or a money transfer."
        ))
        put(Technique.CREDENTIAL_HARVESTING, TechniqueDefinition(
            id = Technique.CREDENTIAL_HARVESTING,
            displayName = "Credential harvesting",
            explanation =
                "The caller is asking for an OTP, PIN, CVV, password, or card/account details — " +
                    "information no bank, government office, or delivery service ever needs you to say out loud."
        ))
        put(Technique.PAYMENT_COERCION, TechniqueDefinition(
            id = Technique.PAYMENT_COERCION,
            displayName = "Payment coercion",
            explanation =
                "The caller is demanding a transfer, deposit, or fee — often described as " +
                    "\"refundable\" or as clearing a fine — to make an urgent-sounding payment feel safe."
        ))
        put(Technique.REMOTE_ACCESS_REQUEST, TechniqueDefinition(
            id = Technique.REMOTE_ACCESS_REQUEST,
            displayName = "Remote access request",
            explanation =
                "The caller is asking you to install a screen-sharing or remote-access app " +
                    "(AnyDesk, TeamViewer, Quick Support, or similar) — this hands a stranger direct " +
                    "control of your device."
        ))
        put(Technique.REWARD_LURE, TechniqueDefinition(
            id = Technique.REWARD_LURE,
            displayName = "Reward lure",
            explanation =
                "The caller is dangling a prize, refund, cashback, guaranteed return, or job " +
                    "offer that requires no real qualification — the hook before the ask."
        ))
        // This is the last entry. A Technique constant that has no put here has no definition, and
        // definitionFor throws for it.
        put(Technique.TRUST_BUILDING, TechniqueDefinition(
            id = Technique.TRUST_BUILDING,
            displayName = "Trust building",
            explanation =
                "The caller is building rapport and reassurance before making a request — a " +
                    "common, deliberately disarming opener before the real manipulation begins."
        ))
    }

    /**
     * getValue throws NoSuchElementException for a missing key instead of returning null. As a
     * result, callers always receive a non-null definition for the ten techniques mapped above.
     */
    fun definitionFor(technique: Technique): TechniqueDefinition =
        definitions.getValue(technique)
}
