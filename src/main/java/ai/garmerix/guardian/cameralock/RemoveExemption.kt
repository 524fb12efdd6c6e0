/*
 * Removes the given exemption from the store and then reloads the shown list from the store, so
 * the screen shows the removal.
 */
package ai.garmerix.guardian.cameralock

import android.content.Context
import androidx.compose.runtime.MutableState

@Suppress("unused")
internal class RemoveExemption(
    private val context: Context,
    private val exemptions: MutableState<List<String>>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        CameraLockExemptionStore.remove(context, it)
        exemptions.value = CameraLockExemptionStore.list(context)
    }
}
