package ai.garmerix.guardian.sos

import androidx.compose.runtime.MutableState

// The EmptyStateCard CTA tap: opens a blank add form.
internal class OpenAddFormOnEmpty(
    private val formTarget: MutableState<Nominee?>,
    private val showAddForm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Null target means a blank add form instead of editing an existing nominee.
        formTarget.value = null
        showAddForm.value = true
    }
}
