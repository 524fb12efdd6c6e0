/*
 * Saves the typed exemption through CameraLockExemptionStore only when it is not blank, then
 * empties the input field.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import androidx.compose.runtime.MutableState

@Suppress("unused")
internal class AddExemption(
    private val context: Context,
    private val newExemption: MutableState<String>,
    private val exemptions: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        if (newExemption.value.isNotBlank()) {
            CameraLockExemptionStore.add(context, newExemption.value)
            // Rereads the whole list from the store instead of appending locally, so the screen
            // shows exactly what the store kept.
            exemptions.value = CameraLockExemptionStore.list(context)
            newExemption.value = ""
        }
    }
}
