package ai.garmerix.guardian.sos

/**
 * One arm consent request — either initial consent for a nominee
 * ([isReconfirm] = false) or the 90-day reconfirmation flow
 * ([isReconfirm] = true), for the specific [Nominee].
 */
internal data class ConsentTarget(
    val nominee: Nominee,
    val isReconfirm: Boolean,
)
