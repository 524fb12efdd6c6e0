package ai.garmerix.guardian.sos

import androidx.compose.runtime.MutableState

/** Marks [nominee] as the target for removal. */
internal class RemoveNomineeAction(
    private val nominee: Nominee,
    private val removeTarget: MutableState<Nominee?>,
) : () -> Unit {
    override fun invoke() {
        // Sets the target only; this action itself deletes nothing.
        removeTarget.value = nominee
    }
}
