package ai.garmerix.guardian.sos

import androidx.compose.runtime.MutableState

/** Opens the add/edit form with [nominee] as its target. */
internal class EditNomineeAction(
    private val nominee: Nominee,
    private val formTarget: MutableState<Nominee?>,
    private val showAddForm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Sets the target before showing the form, so it opens with this nominee.
        formTarget.value = nominee
        showAddForm.value = true
    }
}
