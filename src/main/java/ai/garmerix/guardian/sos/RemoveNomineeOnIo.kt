package ai.garmerix.guardian.sos

import android.content.Context

// Removes the nominee from the store; run on the IO dispatcher.
internal class RemoveNomineeOnIo(
    private val context: Context,
    private val target: Nominee,
) {
    suspend fun run() {
        // Only target.id reaches the store; no other field of target is read here.
        NomineeStore.removeNominee(context, target.id)
    }
}
