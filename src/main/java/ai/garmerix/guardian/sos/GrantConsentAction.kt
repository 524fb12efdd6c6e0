package ai.garmerix.guardian.sos

import androidx.compose.runtime.MutableState

/** Sets the consent target to [nominee] for first-time consent (`isReconfirm = false`). */
internal class GrantConsentAction(
    private val nominee: Nominee,
    private val consentTarget: MutableState<ConsentTarget?>,
) : () -> Unit {
    override fun invoke() {
        // Mirrors DeclineConsentAction, with isReconfirm = false as the only difference.
        consentTarget.value = ConsentTarget(nominee, isReconfirm = false)
    }
}
