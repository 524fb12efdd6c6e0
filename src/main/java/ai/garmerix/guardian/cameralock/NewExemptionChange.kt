/*
 * Copies each edit of the exemption text field into the shared input state without writing to the
 * store.
 */
package ai.garmerix.guardian.cameralock

import androidx.compose.runtime.MutableState

@Suppress("unused")
internal class NewExemptionChange(
    private val newExemption: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        newExemption.value = it
    }
}
