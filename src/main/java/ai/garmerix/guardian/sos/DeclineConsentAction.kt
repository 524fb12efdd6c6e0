package ai.garmerix.guardian.sos

import androidx.compose.runtime.MutableState

/** Sets the consent target to [nominee] for the re-confirmation (`isReconfirm = true`). */
internal class DeclineConsentAction(
    private val nominee: Nominee,
    private val consentTarget: MutableState<ConsentTarget?>,
) : () -> Unit {
    override fun invoke() {
        // Same target type as GrantConsentAction; only the isReconfirm flag differs.
        consentTarget.value = ConsentTarget(nominee, isReconfirm = true)
    }
}
