package ai.garmerix.guardian.sos

import androidx.compose.runtime.MutableState

/** Sets the consent target to [nominee] with `accepted = true`. */
internal class GrantConsentAction(
    private val nominee: Nominee,
    private val consentTarget: MutableState<ConsentTarget?>,
) : () -> Unit {
    override fun invoke() {
        // Mirrors DeclineConsentAction, with accepted = true as the only difference.
        consentTarget.value = ConsentTarget(nominee, accepted = true)
    }
}
