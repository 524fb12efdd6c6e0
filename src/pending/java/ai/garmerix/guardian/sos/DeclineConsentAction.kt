package ai.garmerix.guardian.sos

import androidx.compose.runtime.MutableState

/** Sets the consent target to [nominee] with `accepted = false`. */
internal class DeclineConsentAction(
    private val nominee: Nominee,
    private val consentTarget: MutableState<ConsentTarget?>,
) : () -> Unit {
    override fun invoke() {
        // Same target type as GrantConsentAction; only the accepted flag differs.
        consentTarget.value = ConsentTarget(nominee, accepted = false)
    }
}
