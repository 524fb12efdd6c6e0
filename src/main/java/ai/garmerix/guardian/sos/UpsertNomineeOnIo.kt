package ai.garmerix.guardian.sos

import android.content.Context

// Persists a (already-stamped) nominee on the IO dispatcher.
internal class UpsertNomineeOnIo(
    private val context: Context,
    private val stamped: Nominee,
) {
    suspend fun run() {
        // Writes the nominee as given; the caller must set any timestamp first.
        NomineeStore.upsertNominee(context, stamped)
    }
}
