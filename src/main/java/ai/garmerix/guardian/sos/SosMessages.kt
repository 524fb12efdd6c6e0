package ai.garmerix.guardian.sos

/**
 * Pure, side-effect-free SOS copy builders, with no `android.*` dependencies.
 */
object SosMessages {
    const val DEFAULT_NEUTRAL_CANCEL_NOTIFICATION_TEXT = "Garmerix: reminder set"

    /**
     * The fixed, pre-written nominee alert copy; only the protected user's name is filled in.
     */
    fun nomineeAlertBody(protectedUserName: String): String =
        "Garmerix suggests checking in with $protectedUserName by phone or in person now. " +
            "This may be a false alarm."

    /**
     * The name is inserted as given, with no trimming or escaping.
     */
    fun nomineeAlertSubject(protectedUserName: String): String =
        "Please check in with $protectedUserName"

    /**
     * Retraction copy names the user but not the alert; the link to it is
     * SosRetractionRequest.alertId.
     */
    fun retractionSubject(protectedUserName: String): String =
        "Update: false alarm — $protectedUserName is fine"

    fun retractionBody(protectedUserName: String): String =
        "$protectedUserName confirmed the earlier alert was a false alarm. " +
            "No action is needed. Sorry for the concern — Garmerix Guardian."

    /** First-use consent prompt copy, quoting the exact alert the nominee would receive. */
    fun consentPrompt(nomineeName: String, protectedUserName: String): String =
        "If Garmerix Guardian detects a strong sign you're being scammed on a call, it will send " +
            "exactly this message to $nomineeName:\n\n\"${nomineeAlertBody(protectedUserName)}\"\n\n" +
            "Nothing else will ever be sent automatically on your behalf."
}
